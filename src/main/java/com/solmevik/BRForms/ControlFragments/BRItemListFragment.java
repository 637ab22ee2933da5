/*
 * Backs one form question shown as a list screen. It holds the question definition (Form_Def) and
 * the stored answer (Form_Insp), both taken from the fragment arguments. When no answer is passed
 * in, it looks one up in the database by inspection, element and sub-element ID. Subclasses
 * inflate mView and then call this onCreateView, which fills the header and label, sets up the
 * violation switch and wires the next and previous buttons to the hosting BRItemActivity.
 * Subclasses override createQuestion, saveQuestion and clear to write their own answer fields
 * before delegating here, where the answer is marked viewed and updated or inserted.
 */
package com.solmevik.BRForms.ControlFragments;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.solmevik.BRForms.BRItemActivity;
import com.solmevik.BRForms.Fragments.BRListFragment;
import com.solmevik.BRForms.R;
import com.solmevik.BRForms.SSConstants;
import com.solmevik.BRForms.db.BRFormsDBHelper;
import com.solmevik.BRForms.db.Form_Def;
import com.solmevik.BRForms.db.Form_Insp;
import com.solmevik.BRForms.util.CommonUtils;

import java.util.HashMap;
import java.util.List;

public class BRItemListFragment extends BRListFragment {
    /**
     * Bundle keys read by onCreate and the lazy getters; a caller must put values under these
     * exact strings.
     */
    public static final String ARG_FORM_FORM_ID = "com.solmevik.BRForms.ControlFragments.BRItemFragment.formID";
    public static final String ARG_FORM_ELEMENT_TYPE = "com.solmevik.BRForms.ControlFragments.BRItemFragment.elementType";
    public static final String ARG_FORM_INSPECTION_ID = "com.solmevik.BRForms.ControlFragments.BRItemFragment.InspectionID";
    public static final String ARG_FORM_VERSION = "com.solmevik.BRForms.ControlFragments.BRItemFragment.Version";

    public static final String ARG_FORM_DEF = "com.solmevik.BRForms.ControlFragments.BRItemFragment.formDef";
    public static final String ARG_FORM_INSP = "com.solmevik.BRForms.ControlFragments.BRItemFragment.formInsp";

    public static final String ARG_FORM_SUB_ELEMENT_ID = "com.solmevik.BRForms.ControlFragments.BRItemFragment.subElementID";

    /**
     * Subclasses must assign this before calling onCreateView here; while it is null, no controls
     * are set up and the method returns null.
     */
    protected View mView;
    /**
     * Stays QE_TYPE_FREEENTRY until onCreate copies formDef.elementType, and it alone decides
     * whether isViolationFragment reports true.
     */
    protected int elementType = SSConstants.QE_TYPE_FREEENTRY;
    protected Form_Def formDef;
    protected Form_Insp formInsp;
    /**
     * Filled in onCreate, but getSubElementID reads the arguments again instead of this field.
     */
    protected Integer subElementID;



    @Override
    public Form_Def getFormDef() {
        // Lazy read covers callers that run before onCreate has copied the argument.
        if(formDef == null)
            formDef = getArguments().getParcelable(ARG_FORM_DEF);

        return formDef;
    }

    @Override
    public Form_Insp getFormInsp() {
        // Resolution order is cached object, then the argument, then a database match, then a
        // blank answer from createQuestion. A subclass createQuestion can leave formInsp null (the
        // selection fragment does while it has no view), so callers must still check for null.
        if(formInsp == null){
            if(formDef == null)
                formDef = getArguments().getParcelable(ARG_FORM_DEF);
            formInsp = getArguments().getParcelable(ARG_FORM_INSP);
            if(formInsp == null){
                formInsp = getFormInspection(formDef);
                if(formInsp == null)
                    createQuestion();
            }
        }

        return formInsp;
    }

    public int getInspectionID() {
        // Cached after the first read; Bundle.getInt yields 0 when the key is absent.
        if (inspectionID == null)
            inspectionID = getArguments().getInt(ARG_FORM_INSPECTION_ID);
        return inspectionID;
    }

    public int getSubElementID() {
        // Returns 0 when the argument is missing, and that 0 is then used as the lookup value.
        return getArguments().getInt(ARG_FORM_SUB_ELEMENT_ID);
    }

    public static Fragment newInstance(int elementType) {
        return null;
    }

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, formDef stays null and elementType keeps its default.
        if (getArguments() != null) {

            formDef = getArguments().getParcelable(ARG_FORM_DEF);
            // When arguments exist, they must carry ARG_FORM_DEF, because its elementType is read
            // straight away.
            elementType = formDef.elementType;
            formInsp = getArguments().getParcelable(ARG_FORM_INSP);
            subElementID = getArguments().getInt(ARG_FORM_SUB_ELEMENT_ID);

            // An answer passed in the arguments takes precedence over the stored row.
            if(formInsp == null){
                formInsp = getFormInspection(formDef);

            }
        }
    }

    /**
     * Returns the stored answer matching this inspection, element and sub-element, or null when
     * there is no match.
     */
    private Form_Insp getFormInspection(Form_Def formDef) {
        Form_Insp form = null;

            HashMap hashMap = new HashMap<String,Object>();

            hashMap.put("InspectionNumberID", getInspectionID());
            hashMap.put("ElementID", formDef.elementID);
            hashMap.put("SubElementID", getSubElementID());

            // The helper is created on demand from the activity, so this needs the fragment to be
            // attached.
            if(dbHelper == null)
                dbHelper = BRFormsDBHelper.createInstance(getActivity());
            List<Form_Insp> forms = dbHelper.getDatabaseListMultiFilteredAnd(Form_Insp.class, hashMap);
            // When several rows match, only the first one returned is used.
            if(forms != null && !forms.isEmpty()){
                form = forms.get(0);
            }

        return form;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        if (mView != null) {
            // Failures in filling the header or label are only printed, so the navigation buttons
            // below are still wired.
            try {
                setHeaderView(mView, R.id.header, formDef.header);
                setTextView(mView, R.id.tvLabel, formDef.elementString, formDef.requiredField);
                // Relies on formDef and formInsp having been loaded in onCreate, because it reads
                // both to pick the initial switch state.
                setViolationSwitch(mView);

            } catch (Exception e) {
                e.printStackTrace();
            }
            ImageButton nextButton = (ImageButton) mView.findViewById(R.id.btnNext);

            if (nextButton != null) {
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cast assumes the host is a BRItemActivity; the null check covers a
                        // click that arrives after the fragment has detached.
                        BRItemActivity ciActivity = (BRItemActivity) getActivity();
                        if (ciActivity != null) {
                            ciActivity.nextPage();
                        }
                    }
                });
            }
            ImageButton previousButton = (ImageButton) mView.findViewById(R.id.btnPrevious);
            if (previousButton != null) {
                previousButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BRItemActivity ciActivity = (BRItemActivity) getActivity();
                        if (ciActivity != null) {
                            ciActivity.prevPage();
                        }
                    }
                });
            }

        }
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Asks the host to rebuild its options menu each time this question's view is created.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * The button shows the code reference when there is one, and otherwise keeps its layout text.
     * A click opens the note screen with the reference and code text, or shows a toast when there
     * is no reference.
     */
    private void setCodeReference(View view, int id, final Form_Def formDef ) throws Exception {
        if (view == null) {
            throw new Exception("failed to lookup control");
        } else {
            Button cR = (Button) view.findViewById(id);
            if (cR != null) {
                if((formDef.codeReference != null && !formDef.codeReference.isEmpty()))
                    cR.setText(formDef.codeReference);
                cR.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if((formDef.codeReference != null && !formDef.codeReference.isEmpty())){
                            BRItemActivity activity = (BRItemActivity) getActivity();
                            activity.startNoteActivity(formDef.codeReference,formDef.codeText);
                        }
                        else{
                            CommonUtils.makeShortToast(getActivity(), getString(R.string.no_code_reference_available_for_question));
                        }

                    }
                });
            }
        }
    }

    /**
     * Shows the violation row only for violation element types. Each switch click saves at once.
     * The initial state comes from the stored AnswerBoolean2 when the definition is marked
     * answered, and from defaultBoolean2 otherwise.
     */
    private void setViolationSwitch(View mView) {
        LinearLayout llSelectionViolation = (LinearLayout) mView.findViewById(R.id.llSelectionViolation);
        if(isViolationFragment()){
            if(llSelectionViolation != null){
                llSelectionViolation.setVisibility(View.VISIBLE);
                Switch v = (Switch) mView.findViewById(R.id.violationSwitch);
                if (v != null){
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            saveQuestion();
                        }
                    });
                    // This uses formDef.bAnswered rather than the answer's own flag.
                    if(formDef.bAnswered && formInsp != null) {
                        v.setChecked(formInsp.AnswerBoolean2);
                    }
                    else{
                        v.setChecked(formDef.defaultBoolean2);
                    }

                }
            }
        }
        else{
            if(llSelectionViolation != null){
                llSelectionViolation.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Makes the header a single scrolling marquee line that repeats 5 times; the focus settings
     * are needed because Android runs a marquee only on a focused or selected view.
     */
    protected void setHeaderView(View view, int id, String info) throws Exception {
        if (view == null) {
            throw new Exception("failed to lookup control");
        } else {
            TextView tV = (TextView) view.findViewById(id);
            if (tV != null) {
                tV.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                tV.setMarqueeRepeatLimit(5);
                tV.setSingleLine();
                tV.setLines(1);
                tV.setHorizontallyScrolling(true);
                tV.setMovementMethod(new ScrollingMovementMethod());
                tV.setFocusable(true);
                tV.setFocusableInTouchMode(true);
                tV.setFreezesText(true);
                tV.setText(info);
            }
        }
    }

    /**
     * Required questions get a red label; other labels keep their layout colour, which is not
     * reset. Unlike setHeaderView, a null view is not checked here.
     */
    protected void setTextView(View view, int id, String info, boolean required) throws Exception {
        TextView tV = (TextView) view.findViewById(id);
        if (tV != null) {
            tV.setText(info);
            if (required) {
                tV.setTextColor(Color.RED);
            }
            tV.setMovementMethod(new ScrollingMovementMethod());
        }
    }
    protected void setEditText(View view, int id, String info ) {
        EditText eT = (EditText)view.findViewById(id);
        if ( eT != null  ) {
            eT.setText(info);
        }
    }

    /**
     * Returns null when the control is missing, so callers can tell that case apart from empty
     * text.
     */
    protected String getEditTextText(View view, int id  ){
        String value = null;

        EditText eT = (EditText)view.findViewById(id);
        if (eT != null) {
            value = eT.getText().toString();
        }

        return value;
    }

    protected boolean getCheckBoxBool(View view, int id  ){
        boolean value = false;

        CheckBox cb = (CheckBox)view.findViewById(id);
        if (cb != null) {
            value = cb.isChecked();
        }
        return value;
    }

    /**
     * The yes state comes from the yes button's selected flag, which the yes/no click handlers
     * set, and not from a checked radio state.
     */
    protected boolean getYesNoValue(View view, int id){
        boolean yesNo = false;

        RadioGroup yesNoSegmentedControl = (RadioGroup) view.findViewById(R.id.yesNoSegmentedControl);
        if (yesNoSegmentedControl != null) {
            Button btnYes = (Button)yesNoSegmentedControl.findViewById(R.id.yesButton);
            yesNo = btnYes.isSelected();
        }
        return yesNo;
    }

    /**
     * Parses the text of the tvDate view into epoch milliseconds; the result is 0 when the layout
     * has no such view.
     */
    protected long getDate(View view, int id){
        TextView date = (TextView) view.findViewById(R.id.tvDate);
        long datePicked=0;

        if(date != null){
            datePicked = CommonUtils.parseDateFromString(date.getText().toString()).getTime();
        }

        return datePicked;
    }

    // element types that carry a violation switch
    protected boolean isViolationFragment() {
        boolean isViolation = false;
        switch (elementType) {
            case SSConstants.QE_TYPE_VIOLATIONFREEENTRY:
            case SSConstants.QE_TYPE_VIOLATIONCHECKBOX:
            case SSConstants.QE_TYPE_VIOLATIONYESNO:
            case SSConstants.QE_TYPE_VIOLATIONMULTIPLESELECTION:
            case SSConstants.QE_TYPE_VIOLATIONSINGLESELECTION:
            case SSConstants.QE_TYPE_VIOLATIONSELECTIONLIST:
            case SSConstants.QE_TYPE_VIOLATIONDATE:
            case SSConstants.QE_TYPE_VIOLATIONDATETIME:
            case SSConstants.QE_TYPE_VIOLATIONTIME:
                isViolation = true;
                break;
            default:
                break;
        }
        return isViolation;
    }

    /**
     * The base version creates a blank answer; subclasses override it to fill in the IDs and
     * answer fields.
     */
    protected void createQuestion(){
        formInsp = new Form_Insp();
    }


    /**
     * Returns null rather than an empty string when there is no reference.
     */
    public String getCodeReference() {
        String cR = null;
        if((formDef.codeReference != null && !formDef.codeReference.isEmpty()))
            cR = formDef.codeReference;

        return cR;
    }



    public String getCodeText() {
        String cT = null;
        if((formDef.codeText != null && !formDef.codeText.isEmpty()))
            cT = formDef.codeText;

        return cT;
    }
    /**
     * Deletes the stored row for the current answer object, but leaves the in-memory object in
     * place.
     */
    public void clear(){
        if(formInsp != null)
            dbHelper.deleteItemNoAppId(Form_Insp.class, formInsp);
    }

    public interface OnFragmentInteractionListener {
        void createQuestion();
        void setAnswer(View view);
    }

    /**
     * Marks the answer viewed, stamps the inspection ID and copies the violation switch before
     * writing the row.
     */
    public void saveQuestion(){
        if(formInsp != null){
            formInsp.bViewed = true;
            formInsp.InspectionNumberID = getInspectionID();
            checkViolation();
            // When the update call returns false, the same object is inserted as a new row.
            if(!dbHelper.updateSingleDatabaseRow(Form_Insp.class, formInsp))
                dbHelper.insertSingleDatabaseRowNoAppId(Form_Insp.class, formInsp);
        }
        else{
            // A subclass createQuestion can leave formInsp null, so it is checked again before
            // stamping and inserting.
            createQuestion();
            checkViolation();
            if(formInsp != null){
                formInsp.bViewed = true;
                formInsp.InspectionNumberID = getInspectionID();
                dbHelper.insertSingleDatabaseRowNoAppId(Form_Insp.class, formInsp);
            }
        }
    }

    /**
     * Only for violation types, this copies the switch state into AnswerBoolean2. It creates an
     * answer if none exists and needs the fragment's view to exist.
     */
    private void checkViolation() {
        if(isViolationFragment()) {
            if(formInsp == null){
                createQuestion();
            }
            Switch vSwitch = (Switch) getView().findViewById(R.id.violationSwitch);
            if(vSwitch != null)
                formInsp.AnswerBoolean2 = vSwitch.isChecked();
        }
    }

}
