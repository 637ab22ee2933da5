/*
 * Shows a single-choice list of status flags parsed from the form definition's selectionList, each
 * flag with an icon picked by its numeric code. The chosen flag's code is kept as a string in
 * formInsp.AnswerList. getIcon turns a code into a drawable and getItemValue turns the drawable
 * back into a code. On start, setAnswer checks the row that matches the stored answer, or the
 * first row if none is stored. A tap writes that row's code and saves through the superclass.
 */
package com.solmevik.BRForms.ControlFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solmevik.BRForms.R;
import com.solmevik.BRForms.db.Form_Insp;
import com.solmevik.BRForms.util.CommonUtils;
import com.solmevik.BRForms.widgets.StatusFlag;
import com.solmevik.BRForms.widgets.StatusFlagAdapter;

import java.util.ArrayList;
import java.util.List;

public class BRItemStatusFragment extends BRItemListFragment {
	private StatusFlagAdapter mAdapter;
	
	public BRItemStatusFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.fragment_britem_status, container, false);
		if (mView != null) {
			StatusFlag[] items = null;
			// Gives an empty array when selectionList has no valid entry.
			items = getItemList(formDef.selectionList);
			// The adapter is built whenever mView exists; createQuestion and setAnswer depend on
			// mAdapter not being null.
			mAdapter = new StatusFlagAdapter(getActivity(), R.layout.item_form_item_status, items);
			this.setListAdapter(mAdapter);
		}
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		CommonUtils.hideKeyboard(getActivity());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// formInsp is created on the first tap when no answer exists yet.
		if (formInsp == null) {
			this.createQuestion();
		}

		StatusFlag item = (StatusFlag) l.getAdapter().getItem(position);
		// The code is stored, not the label. For example, tapping the row whose icon is
		// statusflag_30 stores "30".
		formInsp.AnswerList = this.getItemValue(item.icon);
		this.saveQuestion();
	}

	@Override
	public void onStart() {
		super.onStart();
		//Call setAnswer on start so the state appears properly upon rendering.
			setAnswer(mView);
	}

	public void setAnswer(View layout) {
		ListView list = (ListView) layout.findViewById(android.R.id.list);
		if (list != null) {
			// In single-choice mode, checking one row unchecks any other row.
			list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			if (formInsp != null) {
				String value = null;
				// With no stored answer, row 0 is checked and its code is put into formInsp, but
				// nothing is saved here.
				if (formInsp.AnswerList == null || formInsp.AnswerList.isEmpty()) {
					list.setItemChecked(0, true);
					StatusFlag item = mAdapter.getCount() > 0 ? mAdapter.getItem(0) : null;
					if (item != null) {
						value = this.getItemValue(item.icon);
						formInsp.AnswerList = value;
					}
				}
				else {
					//Wipe out commas in the answer.
					value = formInsp.AnswerList;
					// Commas are removed before comparing, so a stored "30," still matches the
					// flag with code 30.
					if (formInsp.AnswerList.contains(",")) {
						value = formInsp.AnswerList.replace(",", "");
					}
					String itemValue = "";
					// Every row whose code equals the stored value is checked. A value that
					// matches no row checks nothing.
					for (int i = 0, count = mAdapter.getCount(); i < count; i++) {
						StatusFlag item = mAdapter.getItem(i);
						if (item != null) {
							itemValue = this.getItemValue(item.icon);
							if (itemValue.equals(value)) {
								list.setItemChecked(i, true);
							}
						}
					}
				}
			}
			else {
				// With no record yet, createQuestion defaults the answer to the first flag's code,
				// and row 0 is checked to match it.
				this.createQuestion();
				list.setItemChecked(0, true);
			}
		}
	}

	/**
	 * Expects entries like "40;Critical,0;OK", which give two flags. Any entry that does not split
	 * into exactly two non-empty parts is skipped. A code that is not an integer makes
	 * Integer.valueOf throw.
	 */
	private StatusFlag[] getItemList(String items) {
		List<StatusFlag> list = new ArrayList<StatusFlag>();
		if (items != null && !items.isEmpty()) {
			String[] elements = items.split(",");
			for (String element : elements) {
				String[] subElements = element.split(";");
				//Order of reading in data defined in selectionList is: first icon value, second icon text. 
				if (subElements.length == 2) {
					if (subElements[0] != null && subElements[1] != null) {
						if (subElements[0].length() > 0 && subElements[1].length() > 0) {
							list.add(new StatusFlag(getIcon(subElements[0]), subElements[1]));
						}
					}
				}
			}
			if (list.size() > 0) {
				return list.toArray(new StatusFlag[list.size()]);
			}			
		}
		return new StatusFlag[0];
	}

	/**
	 * Codes 0, 10, 20, 30 and 40 each get their own drawable. Any other integer falls back to
	 * statusflag_0, so a code of 25 shows and saves as "0".
	 */
	private int getIcon(String iconCode) {
		int index = Integer.valueOf(iconCode);
		switch (index) {
		case 40:
			return R.drawable.statusflag_40;
		case 30:
			return R.drawable.statusflag_30;
		case 20:
			return R.drawable.statusflag_20;
		case 10:
			return R.drawable.statusflag_10;
		case 0: 
		default:
			return R.drawable.statusflag_0;
		}
	}

	@Override
	public void saveQuestion() {
		if (formInsp == null) {
			this.createQuestion();
		}
		// bAnswered follows whether AnswerList is non-empty, which overrides the true set by
		// createQuestion.
		if (formInsp.AnswerList != null && formInsp.AnswerList.length() > 0) {
			formInsp.bAnswered = true;
		}
		else {
			formInsp.bAnswered = false;
		}
		super.saveQuestion();
	}

	@Override
	public void clear() {
		// Every row is unchecked and the answer is nulled before the superclass clear runs.
		ListView list = (ListView) mView.findViewById(android.R.id.list);
		if (list != null) {
			for (int i = 0, count = mAdapter.getCount(); i < count; i++) {
				list.setItemChecked(i, false);
			}
		}
		if (formInsp != null) {
			formInsp.AnswerList = null;
		}
		super.clear();
	}
	
	@Override
	protected void createQuestion()
	{
		// Does nothing until the view exists. mAdapter is also set whenever mView is non-null.
		if (mView != null) {
			formInsp = new Form_Insp();
			formInsp.ElementID = formDef.elementID;
			formInsp.SubElementID = this.getSubElementID();
			formInsp.bAnswered = true;
			formInsp.bViewed = true;
			formInsp.entryDate = CommonUtils.getUTCTimeStamp();
			// The default answer is the first adapter item; with no flag there is none.
			if (mAdapter.getCount() > 0) {
				String value = getItemValue(this.mAdapter.getItem(0).icon); 
				formInsp.AnswerList = value;
			}
		}
	}

	/**
	 * Maps a drawable back to its stored code; an unknown id gives "0".
	 */
	private String getItemValue(int iconID) {
		switch (iconID) {
			case R.drawable.statusflag_0:
				return "0";
			case R.drawable.statusflag_10:
				return "10";
			case R.drawable.statusflag_20:
				return "20";
			case R.drawable.statusflag_30:
				return "30";
			case R.drawable.statusflag_40:
				return "40";
			default:
				return "0";
		}
	}
}
