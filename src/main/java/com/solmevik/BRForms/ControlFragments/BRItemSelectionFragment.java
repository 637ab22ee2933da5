/*
 * Shows a single-choice or multiple-choice list question. The options come from
 * formDef.selectionList split on commas, with defaultString1 first when it is set. The element
 * type picks the row layout and the list's choice mode. The answer is kept in AnswerList, either
 * as the chosen text or as the checked texts joined with commas in list order. bAnswered is
 * recomputed from AnswerList on each save, before the inherited save writes the row.
 */
package com.solmevik.BRForms.ControlFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solmevik.BRForms.R;
import com.solmevik.BRForms.SSConstants;
import com.solmevik.BRForms.db.Form_Insp;
import com.solmevik.BRForms.util.CommonUtils;

import java.util.ArrayList;

public class BRItemSelectionFragment extends BRItemListFragment {

    /**
     * Holds the same option order that the click handler and setAnswer use as list positions.
     */
    private ArrayAdapter<String> mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_britem_selection, container, false);

        if(mView != null){
            // formDef must already be loaded by onCreate.
            ArrayList<String> selectionList = getItemList(formDef.selectionList);

            // element types 6 and 15 allow multiple selections
            if(formDef.elementType == SSConstants.QE_TYPE_MULTIPLESELECTION || formDef.elementType == SSConstants.QE_TYPE_VIOLATIONMULTIPLESELECTION)
                mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.item_selection_item_multiple, selectionList);
            else
                mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.item_selection_item_single, selectionList);

            setListAdapter(mAdapter);
        }
        // The superclass fills the header and label and wires navigation using the view inflated
        // here.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume(){
        super.onResume();
        CommonUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l,v,position,id);

        // createQuestion only builds an answer once mView exists, which is true by the time a list
        // row is clicked.
        if(formInsp == null){
            createQuestion();
        }

        String value  = (String) l.getAdapter().getItem(position);
        if(formDef.elementType == SSConstants.QE_TYPE_MULTIPLESELECTION || formDef.elementType == SSConstants.QE_TYPE_VIOLATIONMULTIPLESELECTION) {
            if(formInsp.AnswerList == null)
                formInsp.AnswerList = "";
            // The answer is rebuilt from every checked row rather than toggled. For example, with
            // rows A, B and C and A and C checked, the loop produces "A,C," and the trailing comma
            // is then removed to give "A,C".
            int listCount = mAdapter.getCount();
            String answerText = "";
            for(int i=0; i < listCount; i++){
                if(l.isItemChecked(i)){
                    answerText = String.format("%s%s,", answerText, (String) l.getAdapter().getItem(i));
                }
            }
            // With nothing checked, an empty string is stored, and saveQuestion treats that as
            // unanswered.
            if(answerText.isEmpty())
                formInsp.AnswerList = answerText;
            else
                formInsp.AnswerList = answerText.substring(0,answerText.length()-1);


        }else {
            // In single mode the clicked row's text replaces the whole answer.
            formInsp.AnswerList = value;
            l.setItemChecked(position, true);
        }
        saveQuestion();
    }

    @Override
    public void onStart(){
        super.onStart();
        // Restoring in onStart runs after the view and adapter exist.
        setAnswer(mView);
    }

    public void setAnswer(View view) {
        ListView answer = (ListView) view.findViewById(android.R.id.list);
        if(answer != null && (formDef.elementType == SSConstants.QE_TYPE_MULTIPLESELECTION || formDef.elementType == SSConstants.QE_TYPE_VIOLATIONMULTIPLESELECTION)) {
            answer.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            if(formInsp != null && formInsp.AnswerList != null && !formInsp.AnswerList.isEmpty()){
                int listCount = mAdapter.getCount();
                for(int i=0; i < listCount; i++){
                    // An item is checked when its text is one of the stored comma-joined
                    // answers.
                    if(("," + formInsp.AnswerList + ",").contains("," + mAdapter.getItem(i) + ",")){
                        answer.setItemChecked(i,true );
                    }
                }

            }
        }
        else{
            if(answer != null) {
                answer.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                if (formInsp != null && formInsp.AnswerList != null && !formInsp.AnswerList.isEmpty()) {
                    int listCount = mAdapter.getCount();
                    for (int i = 0; i < listCount; i++) {
                        // Commas are removed before comparing, so a stored "B," still matches the
                        // option "B".
                        if (formInsp.AnswerList.replace(",","").equals(mAdapter.getItem(i))) {
                            answer.setItemChecked(i, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns an empty list for null or empty input. Empty pieces, e.g. the middle of "a,,b", are
     * dropped.
     */
    private ArrayList<String> getItemList(String mSelectionList) {

        if(mSelectionList == null || mSelectionList.isEmpty())
            return new ArrayList<String>();

        // For example, with defaultString1 "None" and the list "A,,B", the result is None, A, B.
        ArrayList<String> ready = new ArrayList<String>();
        if(formDef.defaultString1 != null && !formDef.defaultString1.isEmpty())
            ready.add(formDef.defaultString1);

        for (String retval: mSelectionList.split(",")) {
            if(!retval.isEmpty())
                ready.add( retval);
        }

        return ready;
    }

    /**
     * Like getItemList, but it leaves out defaultString1 and returns null instead of an empty
     * list.
     */
    private ArrayList<String> getItemListNoDefault(String mSelectionList) {

        if(mSelectionList == null || mSelectionList.isEmpty())
            return null;

        ArrayList<String> ready = new ArrayList<String>();

        for (String retval: mSelectionList.split(",")) {
            if(!retval.isEmpty())
                ready.add( retval);
        }

        return ready;
    }

    @Override
    public void saveQuestion(){
        // bAnswered is recomputed on every save, so unchecking everything marks the question
        // unanswered again.
        if(mView != null && formInsp == null) {
            createQuestion();
        }
        if(formDef.elementType == SSConstants.QE_TYPE_MULTIPLESELECTION || formDef.elementType == SSConstants.QE_TYPE_VIOLATIONMULTIPLESELECTION) {
            if ( formInsp.AnswerList != null && !formInsp.AnswerList.isEmpty()) {
                formInsp.bAnswered = true;
            }else{
                formInsp.bAnswered = false;
            }
        }else{
            if ( formInsp.AnswerList != null && formInsp.AnswerList.length() > 0 ) {
                formInsp.bAnswered = true;
            }else{
                formInsp.bAnswered = false;
            }
        }

        super.saveQuestion();

    }

    @Override
    public void clear(){
        // Unchecks every row and drops the answer text, after which the base clear deletes the
        // stored row.
        ListView answer = (ListView) mView.findViewById(android.R.id.list);
        if(answer != null) {

            int listCount = mAdapter.getCount();
            for (int i = 0; i < listCount; i++) {
                answer.setItemChecked(i,false );
            }
        }
        if(formInsp != null)
            formInsp.AnswerList = null;
        super.clear();
    }

    @Override
    protected void createQuestion(){
        // Without a view, formInsp is left unchanged, so a call made before onCreateView can leave
        // it null. The answered flag set here is recomputed by saveQuestion.
        if(mView != null){
            formInsp = new Form_Insp();
            formInsp.ElementID = formDef.elementID;
            formInsp.SubElementID = getSubElementID();
            formInsp.bAnswered = true;
            formInsp.bViewed = true;
            formInsp.entryDate = CommonUtils.getUTCTimeStamp();
        }
    }

}
