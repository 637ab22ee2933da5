/*
 * Edits a free-text answer that can also be picked from a list built from the definition's
 * comma-separated selectionList. setAnswer fills the field from the record or from the default,
 * and wires the action button to open a list helper with the items, the combo request code and the
 * field id. saveQuestion reads the field back, creating the record if needed and marking it
 * viewed, then sets bAnswered from whether the text is empty. clear restores the definition
 * default.
 */
package com.solmevik.BRForms.ControlFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.solmevik.BRForms.R;
import com.solmevik.BRForms.SSConstants;
import com.solmevik.BRForms.db.Form_Insp;
import com.solmevik.BRForms.util.CommonUtils;

import java.util.ArrayList;

/** Fragment control for combo.
 */
public class BRItemComboFragment extends BRItemFragment {

    public BRItemComboFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_britem_combo, container, false);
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

    public void setAnswer(View view){
        final EditText answer = (EditText) view.findViewById(R.id.editAnswerCombo);
        if (answer != null) {
            // An existing record shows its stored text, even if that is empty. Only a missing
            // record uses defaultString1.
            if (formInsp != null) {
                answer.setText(formInsp.AnswerString1);
            } else {
                answer.setText(formDef.defaultString1);
            }
            // Places the cursor after the loaded text. For a 5-character answer the caret sits at
            // position 5.
            answer.setSelection(answer.getText().length());
        }

        // When selectionList is null or empty, getItemList returns null and no click listener is
        // set on the button here.
        final ArrayList<String> listItems = getItemList(formDef.selectionList);

        if (listItems != null) {
            ImageButton btn = (ImageButton) view.findViewById(R.id.btnAction);
            if (btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The field's text is read when the button is tapped, not when the
                        // listener was created, so the helper gets whatever is currently typed.
                        CommonUtils.startListHelper(getActivity(), formDef.elementString, listItems, SSConstants.REQUEST_CODE_COMBO_LIST, "comboEdit", R.id.editAnswerCombo, answer.getText().toString());

                    }
                });
            }
        }
    }

    /**
     * Splits on commas without trimming, then appends the definition default as the last item. For
     * example, "A, B" gives ["A", " B", default], and "A,B," gives ["A", "B", default] because
     * split drops trailing empty items. A default already in the list is added a second time. Null
     * or empty input returns null rather than an empty list.
     */
    private ArrayList<String> getItemList(String selectionList){

        ArrayList<String> items = new ArrayList<String>();

        if (selectionList == null || selectionList.isEmpty()) {
            return null;
        }

        String[] itemList = selectionList.split(",");
        for (String item : itemList){
            items.add(item);
        }
        items.add(formDef.defaultString1);

        return items;
    }

    @Override
    public void saveQuestion() {
        if (mView != null) {
            if (formInsp != null) {
                // An existing record is marked viewed on every save, not only the first.
                formInsp.bViewed = true;
                try {
                    formInsp.AnswerString1 = getEditTextText(mView, R.id.editAnswerCombo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                createQuestion();

                if (formInsp != null) {
                    formInsp.bViewed = true;
                }
            }
            // This replaces the true that createQuestion set. An empty field saves as unanswered,
            // and any non-empty text saves as answered.
            if (formInsp.AnswerString1 != null && formInsp.AnswerString1.length() > 0) {
                formInsp.bAnswered = true;
            } else {
                formInsp.bAnswered = false;
            }
        }
        super.saveQuestion();
    }

    @Override
    public void clear(){
        EditText et = (EditText) mView.findViewById(R.id.editAnswerCombo);
        if (et != null) {
            // clear restores the definition default rather than emptying the field.
            et.setText(formDef.defaultString1);
        }
        super.clear();
    }

    @Override
    protected void createQuestion() {
        // Requires mView, since the answer text is read from the field in the inflated view.
        if (mView != null) {
            formInsp = new Form_Insp();
            formInsp.ElementID = formDef.elementID;
            formInsp.SubElementID = getSubElementID();
            try {
                formInsp.AnswerString1 = getEditTextText(mView, R.id.editAnswerCombo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            formInsp.bAnswered = true;
            formInsp.bViewed = true;
            formInsp.entryDate = CommonUtils.getUTCTimeStamp();
        }
    }

}
