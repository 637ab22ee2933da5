/*
 * Free-text question: inflates its layout, shows the saved answer or the default text, and saves
 * on every key event. saveQuestion copies the typed text into AnswerString1 and sets bAnswered
 * from it before the base class writes the row.
 */
package com.solmevik.BRForms.ControlFragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.solmevik.BRForms.R;
import com.solmevik.BRForms.db.Form_Insp;
import com.solmevik.BRForms.util.CommonUtils;

public class BRItemFreeEntryFragment extends BRItemFragment
{

    public BRItemFreeEntryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before super.onCreateView, which decorates mView and returns it.
        mView = inflater.inflate(R.layout.fragment_britem_free_entry, container, false);

        if (mView != null) {
            // set the default answer
            setAnswer(mView);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void setAnswer(View mView) {
        EditText answerEditText = (EditText) mView.findViewById(R.id.editAnswer);

        if (answerEditText != null) {
            answerEditText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // A key listener runs before the EditText handles the key, so each save sees
                    // the text as it was before that key was applied. Returning false lets the
                    // EditText still process the key.
                    saveQuestion();
                    return false;
                }
            });

            if (formInsp != null) {
                answerEditText.setText(formInsp.AnswerString1);
            } else {
                answerEditText.setText(formDef.defaultString1);
            }
            CommonUtils.showKeyboard(getActivity(), answerEditText);
        }
    }

    @Override
    public void saveQuestion() {
        if (mView != null) {
            if (formInsp != null) {
                formInsp.bViewed = true;
                try {
                    String answer = getEditTextText(mView, R.id.editAnswer);
                    formInsp.AnswerString1 = answer;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                createQuestion();
                if (formInsp != null) {
                    formInsp.bViewed = true;
                }
            }

            // Empty or null text counts as unanswered, for example "" gives bAnswered false even
            // on a fresh answer.
            if (formInsp.AnswerString1 != null && formInsp.AnswerString1.length() > 0) {
                formInsp.bAnswered = true;
            } else {
                formInsp.bAnswered = false;
            }
        }

        super.saveQuestion();
    }

    @Override
    public void clear() {
        // Puts the default text back in the field before the base method deletes the stored row.
        EditText answerEditText = (EditText) mView.findViewById(R.id.editAnswer);
        if (answerEditText != null) {
            answerEditText.setText(formDef.defaultString1);
        }
        super.clear();
    }

    @Override
    protected void createQuestion() {
        // Does nothing until the view exists, since the answer is read from the EditText.
        // bAnswered is set true here regardless of the text, and saveQuestion recomputes it
        // afterwards.
        if (mView != null) {
            formInsp = new Form_Insp();
            formInsp.ElementID = formDef.elementID;
            formInsp.SubElementID = getSubElementID();

            String answer;
            try {
                answer = getEditTextText(mView, R.id.editAnswer);
                formInsp.AnswerString1 = answer;
            } catch (Exception e) {
                e.printStackTrace();
            }

            formInsp.bAnswered = true;
            formInsp.bViewed = true;
            formInsp.entryDate = CommonUtils.getUTCTimeStamp();
        }
    }
}
