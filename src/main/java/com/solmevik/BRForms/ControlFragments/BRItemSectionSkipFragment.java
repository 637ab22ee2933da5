/*
 * Shows a yes/no question whose answer decides whether a section is skipped. The two buttons act
 * as a segmented pair, and their selected flags hold the answer, which is stored in
 * AnswerBoolean1. formDef.defaultBoolean2 decides which button carries the "Skip Section" wording
 * and which one is selected when no answer exists. Every click writes the answer and saves it.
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

public class BRItemSectionSkipFragment extends BRItemFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // mView is set before the superclass call, and what that call returns is what this method
        // returns.
        mView = inflater.inflate(R.layout.fragment_britem_yesno, container, false);

        return super.onCreateView(inflater,container,savedInstanceState);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs on each resume, so the button selection is restored from the stored answer whenever
        // the screen returns.
        setAnswer(mView);
        CommonUtils.hideKeyboard(getActivity());
    }

    public void setAnswer(final View view) {
        RadioGroup yesNoSegmentedControl = (RadioGroup) view.findViewById(R.id.yesNoSegmentedControl);

        if(yesNoSegmentedControl != null){
            final Button btnYes = (Button)yesNoSegmentedControl.findViewById(R.id.yesButton);
            final Button btnNo = (Button)yesNoSegmentedControl.findViewById(R.id.noButton);

            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selected flags are set before the answer is read back from the control,
                    // so the read sees this click.
                    btnYes.setSelected(true);
                    btnNo.setSelected(false);

                    if(formInsp != null){
                        try {
                            formInsp.AnswerBoolean1 = getYesNoValue(view, R.id.yesNoSegmentedControl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else{
                        // Without an answer object, createQuestion builds one from the button
                        // state that was just selected.
                        createQuestion();
                    }
                    saveQuestion();
                }
            });

            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnYes.setSelected(false);
                    btnNo.setSelected(true);
                    if(formInsp != null){
                        try {
                            formInsp.AnswerBoolean1 = getYesNoValue(view, R.id.yesNoSegmentedControl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else{
                        createQuestion();
                    }
                    saveQuestion();
                }
            });

            // When defaultBoolean2 is true, "Yes" means skip; when it is false, "No" means skip.
            if(formDef.defaultBoolean2){
                btnYes.setText("Yes, Skip Section");
                btnNo.setText("No");
            }
            else{
                btnYes.setText("Yes");
                btnNo.setText("No, Skip Section");
            }

            // A stored answer takes precedence over the default selection.
            if(formInsp != null){
                btnYes.setSelected(formInsp.AnswerBoolean1?true:false);
                btnNo.setSelected(!formInsp.AnswerBoolean1?true:false);
            }
            else{
                btnYes.setSelected(formDef.defaultBoolean2?true:false);
                btnNo.setSelected(formDef.defaultBoolean2?false:true);
            }
        }
    }

    @Override
    public void saveQuestion() {
        // The control is read again on every save, so the stored value always matches the visible
        // selection.
        if(formInsp != null){
            try {
                formInsp.AnswerBoolean1 = getYesNoValue(mView, R.id.yesNoSegmentedControl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else{
            createQuestion();
        }
        super.saveQuestion();
    }

    @Override
    public void clear() {
        // In both branches the labels are reapplied and "No" is left selected before the
        // superclass clears the stored answer.
        RadioGroup yesNoSegmentedControl = (RadioGroup) mView.findViewById(R.id.yesNoSegmentedControl);

        if(yesNoSegmentedControl != null){
            final Button btnYes = (Button)yesNoSegmentedControl.findViewById(R.id.yesButton);
            final Button btnNo = (Button)yesNoSegmentedControl.findViewById(R.id.noButton);

            if(formDef.defaultBoolean2){
                btnYes.setText("Yes, Skip Section");
                btnNo.setText("No");
                btnYes.setSelected(false);
                btnNo.setSelected(true);
            }
            else{
                btnYes.setText("Yes");
                btnNo.setText("No, Skip Section");
                btnYes.setSelected(false);
                btnNo.setSelected(true);
            }
        }
        super.clear();
    }

    @Override
    protected void createQuestion(){
        formInsp = new Form_Insp();
        formInsp.ElementID = formDef.elementID;
        formInsp.SubElementID = getSubElementID();
        try {
            formInsp.AnswerBoolean1 = getYesNoValue(mView, R.id.yesNoSegmentedControl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        formInsp.bAnswered = true;
        formInsp.bViewed = true;
        formInsp.entryDate = CommonUtils.getUTCTimeStamp();

    }
}
