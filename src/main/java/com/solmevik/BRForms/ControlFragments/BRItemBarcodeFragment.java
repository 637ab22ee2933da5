/*
 * Shows a scanned barcode answer in a read-only field, with its entry time, and a button that
 * starts a camera scan or offers to install a scanner when none is available. onCreateView
 * inflates the layout, records once whether a scanner is available, and fills the views through
 * setAnswer from the existing record (formInsp) or from the definition default. saveQuestion
 * copies the field text back into the record, creating the record first if none exists, and marks
 * it answered only when the text is not empty. clear empties the field and resets the label.
 */
package com.solmevik.BRForms.ControlFragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solmevik.BRForms.R;
import com.solmevik.BRForms.db.Form_Insp;
import com.solmevik.BRForms.util.CommonUtils;
import com.solmevik.BRForms.util.Scanner;

public class BRItemBarcodeFragment extends BRItemFragment {
    /**
     * Set once in onCreateView and read by the button's click listener. It is not checked again on
     * each tap, so a scanner installed while this view is shown counts only after the view is
     * recreated.
     */
    boolean cameraScanIsAvailable = false;

    public BRItemBarcodeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is kept in mView before setAnswer runs, because saveQuestion, createQuestion
        // and clear later read the answer field through mView.
        mView = inflater.inflate(R.layout.fragment_britem_barcode, container, false);

        if (mView != null) {
            cameraScanIsAvailable = Scanner.isCameraScannerAvailable(getActivity());

            setAnswer(mView);
        }
        // The fragment's view is whatever super.onCreateView returns, not the local result of
        // inflate.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /** Sets the edittext and button OnClick to start the barcode camera scan activity. */
    public void setAnswer(View view) {

        TextView tvEntryLabel = (TextView) view.findViewById(R.id.tvEntryLabel);
        if (tvEntryLabel != null) {
            // The label shows the stored entry time only for an existing record. Otherwise it
            // keeps the text from the layout.
            if (formInsp != null) {
                tvEntryLabel
                        .setText(CommonUtils.formatDateTime(getActivity(), formInsp.entryDate));
            }
        }
        EditText answer = (EditText) view.findViewById(R.id.editAnswer);
        if (answer != null) {
            // An existing record shows its stored scan, even when that is null or empty. Only a
            // missing record falls back to defaultString1.
            if (formInsp != null) {
                answer.setText(formInsp.AnswerString1);
            } else {
                answer.setText(formDef.defaultString1);
            }
            // No input type, a hidden keyboard and a disabled field together stop the user typing
            // into it. Its text changes only when the code sets it.
            answer.setInputType(InputType.TYPE_NULL);
            CommonUtils.hideKeyboard(getActivity(), answer);
            answer.setEnabled(false);
        }

        ImageButton btn = (ImageButton) view.findViewById(R.id.btnBarcode);
        if (btn != null) {
            // INVISIBLE still reserves the button's space in the layout, and the listener below is
            // attached either way.
            if (Scanner.isXM5()){
                btn.setVisibility(View.INVISIBLE);
            }
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Branches on the availability flag cached at view creation, not on a fresh
                    // check.
                    if (cameraScanIsAvailable) {
                        Scanner.acquireCameraScan(getActivity());
                    } else {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Yes opens the scanner's store listing through the market
                                        // scheme. If no activity handles that scheme, the
                                        // ActivityNotFoundException path opens the web page of the
                                        // same listing instead.
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("market://details?id=com.google.zxing.client.android")));
                                        } catch (ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("http://play.google.com/store/apps/details?id=com.google.zxing.client.android")));

                                        }

                                        break;
                                    // No shows only a short toast. The answer field is left as it
                                    // was.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        CommonUtils.makeShortToast(getActivity(), "Camera scan not available.");
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        // The button labels come from string resources, while the message text is
                        // a literal.
                        String yes = getResources().getText(R.string.yes).toString();
                        String no = getResources().getText(R.string.no).toString();
                        builder.setMessage("Camera scanner not found.  Would you like to install the barcode scanner?").setPositiveButton(yes, dialogClickListener).setNegativeButton(no, dialogClickListener).show();
                    }
                }
            });
        }
    }

    @Override
    public void saveQuestion() {
        // Without a view there is no field to read, so only the base save runs.
        if (mView != null) {

            if (formInsp != null) {
                try {
                    formInsp.AnswerString1 = getEditTextText(mView, R.id.editAnswer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // createQuestion builds a new record from the current field text and sets
                // bAnswered to true. The check below then decides bAnswered from the text alone:
                // an empty field gives false, and "ABC123" gives true.
                createQuestion();
            }
            if (formInsp.AnswerString1 != null && formInsp.AnswerString1.length() > 0) {
                formInsp.bAnswered = true;
            } else {
                formInsp.bAnswered = false;
            }
        }
        // The base save runs in every case, after the record has been updated.
        super.saveQuestion();
    }

    @Override
    protected void createQuestion() {
        if (mView != null) {

            // The new record is keyed by the definition's element ID and the sub-element ID, and
            // is stamped with the current UTC time as its entry date.
            formInsp = new Form_Insp();
            formInsp.ElementID = formDef.elementID;
            formInsp.SubElementID = getSubElementID();
            try {
                formInsp.AnswerString1 = getEditTextText(mView, R.id.editAnswer);
            } catch (Exception e) {
                e.printStackTrace();
            }

            formInsp.bAnswered = true;
            formInsp.bViewed = true;
            formInsp.entryDate = CommonUtils.getUTCTimeStamp();
        }
    }

    @Override
    public void clear() {
        try {
            // Empties the answer and sets the label to "Not Scanned", passing the definition's
            // requiredField. Any exception from these calls is only printed, and the base clear
            // still runs.
            setEditText(mView, R.id.editAnswer, "");
            setTextView(mView, R.id.tvEntryLabel, "Not Scanned", formDef.requiredField);
        }catch(Exception e) {
            e.printStackTrace();
        }
        super.clear();
    }
}
