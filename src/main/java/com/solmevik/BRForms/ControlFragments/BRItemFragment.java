/*
 * Base fragment for one inspection-form question, with one subclass per element type that supplies
 * the layout and answer handling. newInstance picks the subclass by element type, and the fragment
 * arguments carry the question definition, any saved answer, the inspection number and the
 * sub-element ID. onCreate reads those arguments and, when no answer was passed, looks one up in
 * the database by inspection number, element and sub-element. Each subclass inflates mView before
 * calling onCreateView here, which fills in the header, label, violation switch and next/previous
 * buttons. saveQuestion stamps the answer with the inspection and sub-element IDs, copies the
 * violation switch, then updates the row or inserts it when the update reports failure.
 */
package com.solmevik.BRForms.ControlFragments;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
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
import com.solmevik.BRForms.Fragments.BRFragment;
import com.solmevik.BRForms.R;
import com.solmevik.BRForms.SSConstants;
import com.solmevik.BRForms.db.BRFormsDBHelper;
import com.solmevik.BRForms.db.Form_Def;
import com.solmevik.BRForms.db.Form_Insp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BRItemFragment extends BRFragment
{
	public static final String TAG = "BRItemFragment";
    /**
     * Bundle keys that onCreate and the lazy getters read the arguments back from.
     */
    public static final String ARG_FORM_FORM_ID = "com.solmevik.BRForms.ControlFragments.BRItemFragment.formID";
    public static final String ARG_FORM_INSPECTION_ID = "com.solmevik.BRForms.ControlFragments.BRItemFragment.InspectionID";
    public static final String ARG_FORM_VERSION = "com.solmevik.BRForms.ControlFragments.BRItemFragment.Version";
    public static final String ARG_FORM_ELEMENT_TYPE = "com.solmevik.BRForms.ControlFragments.BRItemFragment.elementType";
    public static final String ARG_FORM_DEF = "com.solmevik.BRForms.ControlFragments.BRItemFragment.formDef";
    public static final String ARG_FORM_INSP = "com.solmevik.BRForms.ControlFragments.BRItemFragment.formInsp";
    public static final String ARG_FORM_SUB_ELEMENT_ID = "com.solmevik.BRForms.ControlFragments.BRItemFragment.subElementID";

    protected Form_Def formDef;
    protected Form_Insp formInsp;
    protected Integer subElementID;
    /**
     * Only a starting value; newInstance and onCreate replace it with the real type.
     */
    protected Integer elementType = SSConstants.QE_TYPE_FREEENTRY;

    /**
     * Subclasses assign this in their own onCreateView before calling the base version, which
     * decorates and returns it.
     */
    protected View mView;

    public BRItemFragment(){}

    /**
     * Both the plain and the violation variant of each type map to the same subclass, and unknown
     * types fall back to free entry. The arguments bundle is not set here, so the caller supplies
     * formDef and the IDs before onCreate runs.
     */
    public static Fragment newInstance(int elementType){
        Fragment fragment;

    	switch (elementType) {
		case SSConstants.QE_TYPE_FREEENTRY:
		case SSConstants.QE_TYPE_VIOLATIONFREEENTRY:
			fragment = new BRItemFreeEntryFragment();
            ((BRItemFreeEntryFragment)fragment).elementType = elementType;
			break;
		case SSConstants.QE_TYPE_CHECKBOX:
		case SSConstants.QE_TYPE_VIOLATIONCHECKBOX:
			fragment = new BRItemCheckboxFragment();
            ((BRItemCheckboxFragment)fragment).elementType = elementType;
			break;
		case SSConstants.QE_TYPE_YESNO:
		case SSConstants.QE_TYPE_VIOLATIONYESNO:
			fragment = new BRItemYesNoFragment();
            ((BRItemYesNoFragment)fragment).elementType = elementType;
			break;
		case SSConstants.QE_TYPE_MULTIPLESELECTION:
		case SSConstants.QE_TYPE_SINGLESELECTION:
		case SSConstants.QE_TYPE_VIOLATIONMULTIPLESELECTION:
        case SSConstants.QE_TYPE_VIOLATIONSINGLESELECTION:
			fragment = new BRItemSelectionFragment();
            ((BRItemSelectionFragment)fragment).elementType = elementType;
			break;
		case SSConstants.QE_TYPE_SELECTIONLIST:
        case SSConstants.QE_TYPE_VIOLATIONSELECTIONLIST:
            fragment = new BRItemComboFragment();
            ((BRItemComboFragment) fragment).elementType = elementType;
            break;
		case SSConstants.QE_TYPE_DATE:
		case SSConstants.QE_TYPE_DATETIME:
		case SSConstants.QE_TYPE_VIOLATIONDATE:
		case SSConstants.QE_TYPE_VIOLATIONDATETIME:
		case SSConstants.QE_TYPE_TIME:
		case SSConstants.QE_TYPE_VIOLATIONTIME:
			fragment = new BRItemDateFragment();
            ((BRItemDateFragment)fragment).elementType = elementType;
			break;
		case SSConstants.QE_TYPE_DIGITALSIGNATURE:
			fragment = new BRItemSignatureFragment();
            ((BRItemSignatureFragment)fragment).elementType = elementType;
			break;
		case SSConstants.QE_TYPE_BARCODECHECKPOINT:
			fragment = new BRItemBarcodeFragment();
            ((BRItemBarcodeFragment)fragment).elementType = elementType;
			break;
		case SSConstants.QE_TYPE_SECTIONSKIP:
			fragment = new BRItemSectionSkipFragment();
            ((BRItemSectionSkipFragment)fragment).elementType = elementType;
			break;
		case SSConstants.QE_TYPE_TABLESTART:
			fragment = new BRItemTableFragment();
            ((BRItemTableFragment)fragment).elementType = elementType;
			break;
		case SSConstants.QE_TYPE_STATUSFLAG:
			fragment = new BRItemStatusFragment();
            ((BRItemStatusFragment)fragment).elementType = elementType;
			break;
		case SSConstants.QE_TYPE_TABLEEND:
			// No fragment exists for the table-end marker, so callers receive null for this type.
			fragment = null;
			break;
    	default:
    		fragment = new BRItemFreeEntryFragment();
            ((BRItemFreeEntryFragment)fragment).elementType = elementType;
			break;
		}
             
        return fragment;
    }

	@Override
	public Form_Def getFormDef() {
    	// Lazily reads the definition in case it is needed before onCreate has stored it.
    	if (formDef == null) {
			formDef = getArguments().getParcelable(ARG_FORM_DEF);	
		}
		return formDef;
	}

	@Override
	public Form_Insp getFormInsp() {
		if (formInsp == null) {
			// The database lookup below needs formDef for its elementID, so it is loaded first.
			if (formDef == null) {
				formDef = getArguments().getParcelable(ARG_FORM_DEF);
			}
			// Tries the arguments, then the database, then a new blank answer. In the free-entry
			// subclass createQuestion does nothing while mView is null, so this can still return
			// null.
			formInsp = getArguments().getParcelable(ARG_FORM_INSP);
			if (formInsp == null) {
				//lookup formInsp
				formInsp = getFormInspection(formDef);
				// Runs only when neither the arguments, the field nor the database held an
				// inspection.
				if (formInsp == null)
					createQuestion();
			}
		}
		return formInsp;
	}

	/**
	 * Cached after the first read; Bundle.getInt returns 0 when the key is absent.
	 */
	public int getInspectionID() {
		if (inspectionID == null) {
			inspectionID = getArguments().getInt(ARG_FORM_INSPECTION_ID);
		}
		return inspectionID;
	}

	public int getSubElementID() {
		// Not cached, so the arguments are read on every call, with 0 when the key is absent.
		return getArguments().getInt(ARG_FORM_SUB_ELEMENT_ID);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            //save our formDef and formInsp object and get our element type
            formDef = getArguments().getParcelable(ARG_FORM_DEF);
			// formDef is dereferenced at once, so any arguments bundle must contain ARG_FORM_DEF.
			elementType = formDef.elementType;
            formInsp = getArguments().getParcelable(ARG_FORM_INSP);
			subElementID = getArguments().getInt(ARG_FORM_SUB_ELEMENT_ID);
			if (formInsp == null) {
				//lookup formInsp
				formInsp = getFormInspection(formDef);
			}
        }
    }

    /**
     * The three filters are combined with AND and only the first matching row is used. The result
     * is null when the query returns null or no rows. The helper is created on demand because this
     * can run before anything else has set dbHelper.
     */
    private Form_Insp getFormInspection(Form_Def formDef) {
		Form_Insp answer = null;
		Map<String, Object> whereValuesMap = new HashMap<>();
		whereValuesMap.put("InspectionNumberID", getInspectionID());
		whereValuesMap.put("ElementID", formDef.elementID);
		whereValuesMap.put("SubElementID", getSubElementID());

        if(dbHelper == null){
            dbHelper = BRFormsDBHelper.createInstance(getActivity());
        }

		List<Form_Insp> inspections = dbHelper.getDatabaseListMultiFilteredAnd(Form_Insp.class, whereValuesMap);
		if (inspections != null && !inspections.isEmpty()) {
			answer = inspections.get(0);
		}
		return answer;
	}

    /**
     * Inflates nothing itself: it works on whatever the subclass stored in mView, or logs and
     * returns null if none was set. Header and label errors are caught so that the switch and the
     * buttons are still wired.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mView != null) {
			// set our main textview to contain this question's text
			try {
				// A null header becomes an empty string so the view still gets its marquee setup
				// and any layout text is replaced.
				if(formDef.header != null)
					setHeaderView(mView, R.id.header, formDef.header);
				else
					setHeaderView(mView, R.id.header, "");
				setTextView(mView, R.id.tvLabel, formDef.elementString, formDef.requiredField);
			} catch (Exception e) {
				e.printStackTrace();
			}

			setViolationSwitch(mView);

			ImageButton nextButton = (ImageButton) mView.findViewById(R.id.btnNext);
			if (nextButton != null) {
				nextButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// getActivity() is null once the fragment is detached, so a late click
						// does nothing.
						BRItemActivity parentActivity = (BRItemActivity) getActivity();
						if (parentActivity != null) {
							parentActivity.nextPage();
						}
					}
				});
			}

			ImageButton prevButton = (ImageButton) mView.findViewById(R.id.btnPrevious);
			if (prevButton != null) {
				prevButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BRItemActivity parentActivity = (BRItemActivity) getActivity();
						if (parentActivity != null) {
							parentActivity.prevPage();
						}
					}
				});
			}
		}
		else {
			Log.d(TAG, "View doesn't exist...");
		}
        return mView;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Makes the activity rebuild its options menu each time a question view is shown.
		getActivity().invalidateOptionsMenu();
	}

	public String getCodeReference() {
		// An empty code reference is reported as null, so callers need to check only one case.
		if(formDef.codeReference != null && formDef.codeReference.length() > 0){
			return formDef.codeReference;
		} else {
			return null;
		}
	}

	public String getCodeText() {
		if(formDef.codeText != null && formDef.codeText.length() > 0){
			return formDef.codeText;
		} else {
			return null;
		}
	}

	/**
	 * The switch row is shown only for violation types. Its state comes from the saved
	 * AnswerBoolean2 when the definition is marked answered and an answer exists, and otherwise
	 * from defaultBoolean2.
	 */
	private void setViolationSwitch(View mView) {
		// show or hide the violation switch
		LinearLayout violationLayout = (LinearLayout) mView.findViewById(R.id.llViolation);

		if (isViolationFragment(formDef.elementType)) {
			if (violationLayout != null) {
				violationLayout.setVisibility(View.VISIBLE);
				Switch viewSwitch = (Switch) mView.findViewById(R.id.violationSwitch);
				if (viewSwitch != null) {
					if (formDef.bAnswered && formInsp != null) {
						viewSwitch.setChecked(formInsp.AnswerBoolean2);
					} else {
						viewSwitch.setChecked(formDef.defaultBoolean2);
					}
				}
			}
		} else {
			if (violationLayout != null) {
				violationLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Like the other helpers, it throws only when the root view is null and does nothing when the
	 * ID is not found. A marquee runs only on a focused or selected TextView, hence requestFocus
	 * after the text is set.
	 */
	protected void setHeaderView(View mView, int viewID, String controlText) throws Exception
	{
		if (mView==null) {
			//THROW ERROR
			throw new Exception("failed to lookup control");
		}

		TextView headerTextView = (TextView) mView.findViewById(viewID);
		if (headerTextView != null) {
			headerTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			// The marquee scrolls at most five times.
			headerTextView.setMarqueeRepeatLimit(5);
			headerTextView.setSingleLine();
			headerTextView.setLines(1);
			headerTextView.setHorizontallyScrolling(true);
			headerTextView.setMovementMethod(new ScrollingMovementMethod());
			headerTextView.setFocusable(true);
			headerTextView.setFocusableInTouchMode(true);
			// Keeps the header text across view state save and restore.
			headerTextView.setFreezesText(true);

			headerTextView.setText(controlText);
			headerTextView.requestFocus();
		}
	}

	protected void setTextView(View mView, int viewID, String controlText, boolean bRequired) throws Exception
	{
		if (mView==null) {
			//THROW ERROR
			throw new Exception("failed to lookup control");
		}

		TextView questionTextView = (TextView) mView.findViewById(viewID);
		if (questionTextView != null) {
			questionTextView.setText(controlText);
			// Only ever sets red; a label that is not required keeps the colour from its layout.
			if (bRequired)
				questionTextView.setTextColor(Color.RED);
		}
	}

	protected void setEditText(View mView, int viewID, String controlText) throws Exception
	{
		if (mView==null) {
			//THROW ERROR
			throw new Exception("failed to lookup control");
		}

		EditText answerEditText = (EditText) mView.findViewById(viewID);
		if (answerEditText != null) {
			answerEditText.setText(controlText);
		}
	}

	/**
	 * Returns null rather than throwing when no EditText has this ID.
	 */
	protected String getEditTextText(View mView, int viewID) throws Exception
	{
		String answerText;
		if (mView==null) {
			//THROW ERROR
			throw new Exception("failed to lookup control");
		}

		EditText answerEditText = (EditText) mView.findViewById(viewID);
		if (answerEditText != null) {
			answerText = answerEditText.getText().toString();
			return answerText;
		}
		return null;
	}

	protected boolean getCheckBoxBool(View mView, int viewID) throws Exception
	{
		if (mView==null) {
			//THROW ERROR
			throw new Exception("failed to lookup control");
		}

		CheckBox answerCheckBox = (CheckBox) mView.findViewById(viewID);
		if (answerCheckBox != null) {
			return answerCheckBox.isChecked();
		}
		return false;
	}

	/**
	 * Reads the selected state of yesButton inside yesNoSegmentedControl, and returns false when
	 * that group is not in the layout.
	 */
	protected boolean getYesNoValue(View mView, int viewID) throws Exception
	{
		if (mView==null) {
			//THROW ERROR
			throw new Exception("failed to lookup control");
		}

		RadioGroup yesNoGroup = (RadioGroup) mView.findViewById(R.id.yesNoSegmentedControl);
		if (yesNoGroup != null) {
			Button yesButton = (Button) yesNoGroup.findViewById(R.id.yesButton);
			return yesButton.isSelected();
		}
		return false;
	}

	/**
	 * Base version makes an empty answer; subclasses override it to fill fields from their
	 * controls.
	 */
	protected void createQuestion() {
		formInsp = new Form_Insp();
	}

    /**
     * An existing answer is updated, or inserted when the update returns false. Without one,
     * createQuestion (possibly overridden) builds it and the row is inserted only if that produced
     * an object. checkViolation reads getView(), so this must run while the fragment's view
     * exists.
     */
    public void saveQuestion() {
        if (formInsp != null) {
            formInsp.bViewed = true;
			formInsp.InspectionNumberID = getInspectionID();
			formInsp.SubElementID = getSubElementID();
            checkViolation();
            if (!dbHelper.updateSingleDatabaseRow(Form_Insp.class, formInsp)) {
                dbHelper.insertSingleDatabaseRowNoAppId(Form_Insp.class, formInsp);
            }
        } else {
            createQuestion();
            checkViolation();
            if (formInsp != null) {
				formInsp.bViewed = true;
				formInsp.InspectionNumberID = getInspectionID();
				formInsp.SubElementID = getSubElementID();
                dbHelper.insertSingleDatabaseRowNoAppId(Form_Insp.class, formInsp);
            }
        }
    }

	/**
	 * Deletes the stored row and drops the reference, so the next save goes down the insert path.
	 */
	public void clear() {
		if (formInsp != null) {
			dbHelper.deleteItemNoAppId(Form_Insp.class, formInsp);
            formInsp = null;
		}
    }

    /**
     * Copies the switch into AnswerBoolean2 only for violation types; other types keep whatever
     * value they had.
     */
    private void checkViolation() {
        if (isViolationFragment(formDef.elementType)) {
            Switch vSwitch = (Switch)getView().findViewById(R.id.violationSwitch);
            if (vSwitch != null) {
                formInsp.AnswerBoolean2 = vSwitch.isChecked();
            }
        }
    }

    /**
     * True only for the nine violation variants; their plain counterparts return false.
     */
    public static boolean isViolationFragment(int et){
        switch (et) {
            case SSConstants.QE_TYPE_VIOLATIONFREEENTRY:
            case SSConstants.QE_TYPE_VIOLATIONCHECKBOX:
            case SSConstants.QE_TYPE_VIOLATIONYESNO:
            case SSConstants.QE_TYPE_VIOLATIONMULTIPLESELECTION:
            case SSConstants.QE_TYPE_VIOLATIONSINGLESELECTION:
            case SSConstants.QE_TYPE_VIOLATIONSELECTIONLIST:
            case SSConstants.QE_TYPE_VIOLATIONDATE:
            case SSConstants.QE_TYPE_VIOLATIONDATETIME:
            case SSConstants.QE_TYPE_VIOLATIONTIME:
                return true;
            default:
                return false;
        }
    }

    /**
     * Declares createQuestion and setAnswer(View), the same two steps the free-entry subclass
     * defines.
     */
    public interface OnFragmentInteractionListener {
        void createQuestion();

        void setAnswer(View view);
    }
}
