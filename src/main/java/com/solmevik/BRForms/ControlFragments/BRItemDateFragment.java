/*
 * Shows a date, time or date-and-time answer in a tappable text view, and collects new values
 * through picker dialogs chosen by the definition's element type. A picked value is turned into a
 * UTC string and held in tempDate. saveQuestion and createQuestion copy it into AnswerDate1 only
 * when it is not empty, and AnswerBoolean1 then records whether the stored date is empty. Each
 * picker listener calls saveQuestion as soon as a value is set, so the record is updated without a
 * separate save. setDefaultValues, used by setAnswer and clear, resets the display and tempDate
 * from the definition's defaultDate1.
 */
package com.solmevik.BRForms.ControlFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmevik.BRForms.R;
import com.solmevik.BRForms.SSConstants;
import com.solmevik.BRForms.db.Form_Insp;
import com.solmevik.BRForms.util.CommonUtils;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import mirko.android.datetimepicker.date.DatePickerDialog;
import mirko.android.datetimepicker.time.RadialPickerLayout;
import mirko.android.datetimepicker.time.TimePickerDialog;

/**  Fragment control for date, time, date time.
*       -set default values
*       -set up pickers
*       -set answer
*       -clear
*       -save
*/
public class BRItemDateFragment extends BRItemFragment  {
    /**
     * Holds the pending UTC date string shared by the picker listeners, setDefaultValues and
     * getDateTimeValues. An empty string means there is nothing to store, so a save then leaves
     * AnswerDate1 as it is.
     */
    private String tempDate = "";

    public BRItemDateFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_britem_date, container, false);

        if (mView != null) {
            setAnswer(mView);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume(){
        super.onResume();

        CommonUtils.hideKeyboard(getActivity());
    }

    // Element types: 10/18 date, 20/21 time, 11/19 date and time
    public void setAnswer(View view) {

        TextView tv = (TextView) view.findViewById(R.id.tvDate);
        if (tv != null) {
            // Uses the device's time zone and locale and starts at the current time. The picker
            // listeners change this same calendar, and the click listener keeps using it, so later
            // taps open the pickers at the last chosen value.
            final Calendar dateAndTime = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());

            if (formInsp != null){
                // A stored answer is shown formatted for its element type. Types outside the three
                // pairs leave the text view as it was.
                if (formInsp.AnswerDate1 != null && !formInsp.AnswerDate1.isEmpty()) {
                    if (formDef.elementType == SSConstants.QE_TYPE_DATE
                            || formDef.elementType == SSConstants.QE_TYPE_VIOLATIONDATE) {
                        tv.setText(CommonUtils.formatDate(getActivity(), formInsp.AnswerDate1));
                    } else if (formDef.elementType == SSConstants.QE_TYPE_TIME
                            || formDef.elementType == SSConstants.QE_TYPE_VIOLATIONTIME) {
                        tv.setText(CommonUtils.formatTime(getActivity(), formInsp.AnswerDate1));
                    } else if (formDef.elementType == SSConstants.QE_TYPE_DATETIME || formDef.elementType == SSConstants.QE_TYPE_VIOLATIONDATETIME) {
                        tv.setText(CommonUtils.formatDateTime(getActivity(), formInsp.AnswerDate1));
                    }
                } else {
                    // The record exists but has no date. A definition default is shown and queued
                    // in tempDate; otherwise the no-value text for the type is shown.
                    if (formDef.defaultDate1 != null && !formDef.defaultDate1.isEmpty()) {
                        setDefaultValues(tv);
                    } else {
                        if (formDef.elementType == SSConstants.QE_TYPE_DATE
                                || formDef.elementType == SSConstants.QE_TYPE_VIOLATIONDATE) {
                            tv.setText(getString(R.string.no_date));
                        } else if (formDef.elementType == SSConstants.QE_TYPE_TIME
                                || formDef.elementType == SSConstants.QE_TYPE_VIOLATIONTIME) {
                            tv.setText(getString(R.string.no_time));
                        } else if (formDef.elementType == SSConstants.QE_TYPE_DATETIME || formDef.elementType == SSConstants.QE_TYPE_VIOLATIONDATETIME) {
                            tv.setText(getString(R.string.no_date_time));
                        }
                    }
                }
            } else {
                // No record yet and defaultBoolean1 is set, so the field starts blank. A record is
                // created at once with AnswerDate1 forced to "". Later saves then keep
                // AnswerBoolean1 true until a date is picked.
                if (formDef.defaultBoolean1) {
                    if (formInsp == null) {
                        // Safe here because onCreateView assigns mView before it calls setAnswer,
                        // and createQuestion does nothing without mView.
                        createQuestion();
                        formInsp.AnswerDate1 = "";
                    }
                    if (formDef.elementType == SSConstants.QE_TYPE_DATE
                            || formDef.elementType == SSConstants.QE_TYPE_VIOLATIONDATE) {
                        tv.setText(getString(R.string.no_date));
                    } else if (formDef.elementType == SSConstants.QE_TYPE_TIME
                            || formDef.elementType == SSConstants.QE_TYPE_VIOLATIONTIME) {
                        tv.setText(getString(R.string.no_time));
                    } else if (formDef.elementType == SSConstants.QE_TYPE_DATETIME || formDef.elementType == SSConstants.QE_TYPE_VIOLATIONDATETIME) {
                        tv.setText(getString(R.string.no_date_time));
                    }
                } else {
                    // No record and no blank-start flag: setDefaultValues shows the definition
                    // default, or the no-value text when there is none.
                    setDefaultValues(tv);
                }
            }


            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The tapped view is this same text view, so the listeners update the visible
                    // text directly.
                    final TextView dateView = (TextView) view;

                    if (formDef.elementType == SSConstants.QE_TYPE_DATE
                            || formDef.elementType == SSConstants.QE_TYPE_VIOLATIONDATE) {

                        DatePickerDialog.OnDateSetListener dpListen = new DatePickerDialog.OnDateSetListener() {
                            // Stops this listener from acting more than once: after the first call
                            // it returns without changing anything. A new listener is built on
                            // every tap, so each picker starts with a fresh flag.
                            Boolean dateSet = false;

                            @Override
                            public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {

                                if (dateSet) { return; }

                                dateSet = true;

                                // Only the date fields change. The hour and minute stay as they
                                // were in dateAndTime, which is the current time or the last time
                                // picked, and they are carried into the UTC string.
                                dateAndTime.set(Calendar.YEAR, year);
                                dateAndTime.set(Calendar.MONTH, month);
                                dateAndTime.set(Calendar.DAY_OF_MONTH, day);

                                Calendar now = Calendar.getInstance();

                                // Converts the local calendar time to the UTC string held in
                                // tempDate, then formats that string back for display. The text
                                // view and the record therefore both come from the same value.
                                tempDate = CommonUtils.formatDateTimeToUTC(getActivity(), dateAndTime.getTime());
                                dateView.setText(CommonUtils.formatDate(getActivity(), tempDate));
                                // Saves at once, which copies the new tempDate into AnswerDate1 or
                                // creates the record.
                                saveQuestion();
                            }
                        };

                        // The picker is seeded from Calendar.MONTH, and its result is written back
                        // to Calendar.MONTH unchanged, so both use the same month numbering.
                        DatePickerDialog dpd = DatePickerDialog.newInstance(dpListen, dateAndTime.get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH), dateAndTime.get(Calendar.DAY_OF_MONTH));
                        dpd.show(getFragmentManager(), "tagValue");

                    } else if (formDef.elementType == SSConstants.QE_TYPE_TIME
                            || formDef.elementType == SSConstants.QE_TYPE_VIOLATIONTIME) {

                        TimePickerDialog.OnTimeSetListener tpListen = new TimePickerDialog.OnTimeSetListener() {

                            Boolean dateSet = false;

                            @Override
                            public void onTimeSet(RadialPickerLayout layout, int hourOfDay, int minute) {

                                if (dateSet) { return; }

                                dateSet = true;

                                // Only the hour and minute change. The date part stays today's
                                // date, or the date last picked, and it goes into the stored UTC
                                // string too.
                                dateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                dateAndTime.set(Calendar.MINUTE, minute);

                                Calendar now = Calendar.getInstance();

                                tempDate = CommonUtils.formatDateTimeToUTC(getActivity(), dateAndTime.getTime());
                                dateView.setText(CommonUtils.formatTime(getActivity(), tempDate));
                                saveQuestion();
                            }
                        };

                        TimePickerDialog tpd = TimePickerDialog.newInstance(tpListen, dateAndTime.get(Calendar.HOUR_OF_DAY), dateAndTime.get(Calendar.MINUTE), false);
                        tpd.show(getFragmentManager(), "tagValue");

                    } else if (formDef.elementType == SSConstants.QE_TYPE_DATETIME
                            || formDef.elementType == SSConstants.QE_TYPE_VIOLATIONDATETIME) {

                        // pick the date first, then the time
                        DatePickerDialog.OnDateSetListener dpListen = new DatePickerDialog.OnDateSetListener() {
                            Boolean dateSet = false;

                            @Override
                            public void onDateSet(DatePickerDialog datePickerDialog, final int year, final int month, final int day) {

                                // Same single-run guard as above, kept separately for the date
                                // step of the combined picker.
                                if (dateSet) { return; }

                                dateSet = true;

                                dateAndTime.set(Calendar.YEAR, year);
                                dateAndTime.set(Calendar.MONTH, month);
                                dateAndTime.set(Calendar.DAY_OF_MONTH, day);

                                Calendar now = Calendar.getInstance();

                                // tempDate already holds the picked date with the earlier time of
                                // day. If the time listener never runs, a later save stores that
                                // value.
                                tempDate = CommonUtils.formatDateTimeToUTC(getActivity(), dateAndTime.getTime());
                                // Only the date is shown while the time picker is open. The text
                                // switches to the full date and time once a time is set.
                                dateView.setText(CommonUtils.formatDate(getActivity(), tempDate));

                                TimePickerDialog.OnTimeSetListener tpListen = new TimePickerDialog.OnTimeSetListener() {

                                    // This flag is separate from the outer date flag, so the time
                                    // step has its own single-run guard.
                                    Boolean dateSet = false;

                                    @Override
                                    public void onTimeSet(RadialPickerLayout layout, int hourOfDay, int minute) {

                                        if (dateSet) { return; }

                                        dateSet = true;

                                        // Sets the date captured from this pick again before
                                        // applying the time, so the result keeps that date even if
                                        // dateAndTime changed in between.
                                        dateAndTime.set(Calendar.YEAR, year);
                                        dateAndTime.set(Calendar.MONTH, month);
                                        dateAndTime.set(Calendar.DAY_OF_MONTH, day);
                                        dateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                        dateAndTime.set(Calendar.MINUTE, minute);

                                        Calendar now = Calendar.getInstance();

                                        tempDate = CommonUtils.formatDateTimeToUTC(getActivity(), dateAndTime.getTime());
                                        dateView.setText(CommonUtils.formatDateTime(getActivity(), tempDate));
                                        saveQuestion();
                                    }
                                };

                                // The time picker opens from inside the date listener, seeded with
                                // the calendar's current hour and minute.
                                TimePickerDialog tpd = TimePickerDialog.newInstance(tpListen, dateAndTime.get(Calendar.HOUR_OF_DAY), dateAndTime.get(Calendar.MINUTE), false);
                                tpd.show(getFragmentManager(), "tagValue");
                            }
                        };

                        DatePickerDialog dpd = DatePickerDialog.newInstance(dpListen, dateAndTime.get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH), dateAndTime.get(Calendar.DAY_OF_MONTH));
                        dpd.show(getFragmentManager(), "tagValue");
                    }
                }
            });
        }
    }

    /**
     * With a definition default, shows it and copies it into tempDate so a later save stores it.
     * Without one, shows the matching "no date" text, empties tempDate and empties AnswerDate1 on
     * an existing record. Either way, element types outside the three pairs leave the text view as
     * it was.
     */
    private void setDefaultValues(TextView tv) {
        if (formDef.defaultDate1 != null && !formDef.defaultDate1.isEmpty()) {

            if (formDef.elementType == SSConstants.QE_TYPE_DATE
                    || formDef.elementType == SSConstants.QE_TYPE_VIOLATIONDATE) {
                tv.setText(CommonUtils.formatDate(getActivity(), formDef.defaultDate1));
                tempDate = formDef.defaultDate1;
            } else if (formDef.elementType == SSConstants.QE_TYPE_TIME
                    || formDef.elementType == SSConstants.QE_TYPE_VIOLATIONTIME) {
                tv.setText(CommonUtils.formatTime(getActivity(), formDef.defaultDate1));
                tempDate = formDef.defaultDate1;
            } else if (formDef.elementType == SSConstants.QE_TYPE_DATETIME || formDef.elementType == SSConstants.QE_TYPE_VIOLATIONDATETIME) {
                tv.setText(CommonUtils.formatDateTime(getActivity(), formDef.defaultDate1));
                tempDate = formDef.defaultDate1;
            }
        } else {
            // tempDate is emptied before the type check, so after this call a save never stores an
            // old picked value.
            tempDate = "";
            if (formDef.elementType == SSConstants.QE_TYPE_DATE
                    || formDef.elementType == SSConstants.QE_TYPE_VIOLATIONDATE) {
                tv.setText(getString(R.string.no_date));
                if (formInsp != null) {
                    formInsp.AnswerDate1 = "";
                }
            } else if (formDef.elementType == SSConstants.QE_TYPE_TIME
                    || formDef.elementType == SSConstants.QE_TYPE_VIOLATIONTIME) {
                tv.setText(getString(R.string.no_time));
                if (formInsp != null) {
                    formInsp.AnswerDate1 = "";
                }
            } else if (formDef.elementType == SSConstants.QE_TYPE_DATETIME || formDef.elementType == SSConstants.QE_TYPE_VIOLATIONDATETIME) {
                tv.setText(getString(R.string.no_date_time));
                if (formInsp != null) {
                    formInsp.AnswerDate1 = "";
                }
            }
        }
    }

    @Override
    public void saveQuestion() {
        // getDateTimeValues copies a non-empty tempDate into AnswerDate1. AnswerBoolean1 then
        // marks an empty stored date as true. For example, tempDate "" with AnswerDate1 "" gives
        // AnswerBoolean1 true and bAnswered true.
        if (mView != null) {
            if (formInsp != null) {
                getDateTimeValues();
                if (formInsp.AnswerDate1 != null) {
                    formInsp.AnswerBoolean1 = formInsp.AnswerDate1.isEmpty();
                    formInsp.bAnswered = true;
                } else {
                    formInsp.AnswerBoolean1 = true;
                }
            } else {
                // A new record is built from tempDate and marked answered and viewed.
                createQuestion();
            }
        }
        super.saveQuestion();
    }

    @Override
    protected void createQuestion() {
        if (mView != null) {
            formInsp = new Form_Insp();
            formInsp.ElementID = formDef.elementID;
            formInsp.SubElementID = getSubElementID();

            // getDateTimeValues writes into formInsp, so it must run only after the new record is
            // assigned. Before the first pick, tempDate is usually empty and AnswerDate1 stays
            // null.
            getDateTimeValues();

            // A null or empty AnswerDate1 both give AnswerBoolean1 true, and a stored date gives
            // false.
            if (formInsp.AnswerDate1 != null) {
                formInsp.AnswerBoolean1 = formInsp.AnswerDate1.isEmpty();
            } else {
                formInsp.AnswerBoolean1 = true;
            }
            formInsp.bAnswered = true;
            formInsp.bViewed = true;
            formInsp.entryDate = CommonUtils.getUTCTimeStamp();
        }
    }

    @Override
    public void clear() {
        // clear goes through setDefaultValues, so a field with a definition default shows that
        // default again and queues it in tempDate instead of going blank.
        TextView tv = (TextView) mView.findViewById(R.id.tvDate);
        if (tv != null) {
            setDefaultValues(tv);
        }
        super.clear();
    }

    /**
     * Copies tempDate into AnswerDate1 only when tempDate is not empty, so this step never
     * overwrites a stored answer with an empty value. Returns true when it copied. formInsp must
     * not be null when this is called.
     */
    private boolean getDateTimeValues() {
        boolean bValue = false;
        if (tempDate != null && !tempDate.isEmpty()) {
            formInsp.AnswerDate1 = tempDate;
            bValue = true;
        }
        return bValue;
    }
}
