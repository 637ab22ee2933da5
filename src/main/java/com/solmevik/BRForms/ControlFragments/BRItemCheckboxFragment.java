/*
 * Binds one checkbox to the record's AnswerBoolean1. The box starts from the stored value when the
 * record is answered, and from the definition's defaultBoolean1 otherwise. saveQuestion writes the
 * box state into the existing record, or creates a new record from it, before the base save runs.
 * clear puts the box back to the definition default.
 */
package com.solmevik.BRForms.ControlFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.solmevik.BRForms.R;
import com.solmevik.BRForms.db.Form_Insp;
import com.solmevik.BRForms.util.CommonUtils;

/** Fragment control for checkbox.
 */
public class BRItemCheckboxFragment extends BRItemFragment {

    public BRItemCheckboxFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_britem_checkbox, container, false);
        if (mView != null) {
            setAnswer(mView);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Hides the soft keyboard each time this control becomes active again.
        CommonUtils.hideKeyboard(getActivity());
    }

    public void setAnswer(View view){
        CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
        if (cb != null) {
            // A record that exists but is not answered still shows the default, not its stored
            // AnswerBoolean1.
            if (formInsp != null && formInsp.bAnswered) {
                cb.setChecked(formInsp.AnswerBoolean1);
            } else {
                cb.setChecked(formDef.defaultBoolean1);
            }
        }
    }

    @Override
    public void saveQuestion(){
        // Only the boolean is updated on an existing record. bAnswered and bViewed keep the values
        // they already had.
        if (formInsp != null) {
            try {
                formInsp.AnswerBoolean1 = getCheckBoxBool(mView, R.id.checkbox);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            createQuestion();
        }
        super.saveQuestion();
    }

    @Override
    public void clear(){
        CheckBox cb = (CheckBox) mView.findViewById(R.id.checkbox);
        if (cb != null) {
            cb.setChecked(formDef.defaultBoolean1);
        }
        super.clear();
    }

    @Override
    protected void createQuestion() {
        formInsp = new Form_Insp();
        formInsp.ElementID = formDef.elementID;
        formInsp.SubElementID = getSubElementID();
        try {
            formInsp.AnswerBoolean1 = getCheckBoxBool(mView, R.id.checkbox);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A new record counts as answered whether the box is checked or not.
        formInsp.bAnswered = true;
        formInsp.bViewed = true;
        formInsp.entryDate = CommonUtils.getUTCTimeStamp();
    }
}
