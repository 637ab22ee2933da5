/*
 * Shows a yes/no answer as two buttons inside a radio group and keeps the inherited inspection
 * record (formInsp) in step with them. Each resume reattaches the click handlers and shows the
 * saved answer, or the form definition's default when nothing has been answered yet. A click swaps
 * both buttons and saves at once. saveQuestion writes the selection into the existing record, or
 * builds a new one through createQuestion, before passing control to the base class. clear
 * restores the default before the base clear runs.
 */
package com.solmevik.BRForms.ControlFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

import com.solmevik.BRForms.R;
import com.solmevik.BRForms.db.Form_Insp;
import com.solmevik.BRForms.util.CommonUtils;

/**
 * The BRItemYesNo fragment is a control that displays a YesNo Segmented Control for user input.
 */
public class BRItemYesNoFragment extends BRItemFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated layout is kept in mView before delegating, because setAnswer, saveQuestion,
        // clear and createQuestion all find their controls through mView.
        mView = inflater.inflate(R.layout.fragment_britem_yesno, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so listeners are attached again and the selection is reread from
        // formInsp each time the fragment returns.
        setAnswer(mView);
        CommonUtils.hideKeyboard(getActivity());
    }

    public void setAnswer(View view) {
        RadioGroup ynsc = (RadioGroup) view.findViewById(R.id.yesNoSegmentedControl);

        // A layout without the segmented control leaves everything unwired and the selection
        // untouched.
        if (ynsc == null) return;

        final Button btnYes = (Button) ynsc.findViewById(R.id.yesButton);
        final Button btnNo = (Button) ynsc.findViewById(R.id.noButton);

        btnYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each click inverts both buttons instead of setting them, so the pair stays
                // exclusive only if it started that way. Tapping Yes while Yes is selected gives
                // yes=false, no=true.
                btnYes.setSelected(!btnYes.isSelected());
                btnNo.setSelected(!btnNo.isSelected());
                saveQuestion();
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnYes.setSelected(!btnYes.isSelected());
                btnNo.setSelected(!btnNo.isSelected());
                saveQuestion();
            }
        });

        // If form inspection available, set answer
        if (formInsp != null && formInsp.bAnswered) {
            // A saved answer wins only when bAnswered is set; a record with bAnswered false falls
            // through to the definition's default.
            if (formInsp.AnswerBoolean1) {
                btnYes.setSelected(true);
                btnNo.setSelected(false);
            } else {
                btnYes.setSelected(false);
                btnNo.setSelected(true);
            }
        } else { // Else, there is no form inspection, use the default answer
            if (formDef.defaultBoolean1) {
                btnYes.setSelected(true);
                btnNo.setSelected(false);
            } else {
                btnYes.setSelected(false);
                btnNo.setSelected(true);
            }
        }
    }

    @Override
    public void saveQuestion() {
        if (formInsp != null) {
            try {
                // If reading the group throws, the stack trace is printed and the previous
                // AnswerBoolean1 is kept.
                formInsp.AnswerBoolean1 = getYesNoValue(mView, R.id.yesNoSegmentedControl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // After this call formInsp is non-null, so later saves take the update branch above.
            createQuestion();
        }
        super.saveQuestion();
    }

    @Override
    public void clear() {
        RadioGroup ynsc = (RadioGroup) mView.findViewById(R.id.yesNoSegmentedControl);
        if (ynsc != null) {
            Button btnYes = (Button) ynsc.findViewById(R.id.yesButton);
            Button btnNo = (Button) ynsc.findViewById(R.id.noButton);

            // Clearing shows only the definition's default and ignores any saved answer.
            if (formDef.defaultBoolean1) {
                btnYes.setSelected(true);
                btnNo.setSelected(false);
            } else {
                btnYes.setSelected(false);
                btnNo.setSelected(true);
            }
        }
        super.clear();
    }

    @Override
    protected void createQuestion() {
        // Builds a fresh record keyed by the definition's element id and this control's
        // sub-element id, then reads the current selection into it.
        formInsp = new Form_Insp();
        formInsp.ElementID = formDef.elementID;
        formInsp.SubElementID = getSubElementID();

        try {
            formInsp.AnswerBoolean1 = getYesNoValue(mView, R.id.yesNoSegmentedControl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Marked answered and viewed even when reading the value threw; in that case
        // AnswerBoolean1 keeps whatever a new Form_Insp starts with.
        formInsp.bAnswered = true;
        formInsp.bViewed = true;
        formInsp.entryDate = CommonUtils.getUTCTimeStamp();
    }
}
