/*
 * Stand-in for the time picker of the mirko.android.datetimepicker library, which no package
 * registry serves. Only the members BRItemDateFragment calls; the framework's
 * android.app.TimePickerDialog does the picking.
 */
package mirko.android.datetimepicker.time;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.TimePicker;

public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    private OnTimeSetListener mCallBack;
    private int mHour;
    private int mMinute;
    private boolean mIs24HourMode;

    public static TimePickerDialog newInstance(OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.mCallBack = callBack;
        dialog.mHour = hourOfDay;
        dialog.mMinute = minute;
        dialog.mIs24HourMode = is24HourMode;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new android.app.TimePickerDialog(getActivity(), new android.app.TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // The framework dialog has no radial layout to hand on.
                mCallBack.onTimeSet(null, hourOfDay, minute);
            }
        }, mHour, mMinute, mIs24HourMode);
    }
}
