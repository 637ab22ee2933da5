/*
 * Renders list rows as TableLayouts, splitting each data string on '|' into column cells and
 * drawing a cell red when its required flag is "true". getView inflates the outer layout and a row
 * layout chosen by column count the first time, and on a reused layout only rewrites cell texts
 * and colours. Cells are always found by their fixed ids through getTextView and filled by
 * setSubElementValue. getSubElementValue turns a form element's stored answer, or else its
 * definition default, into display text by element type, and isCheckItem picks out the four
 * checkbox types.
 */
package com.solmevik.BRForms.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.solmevik.BRForms.R;
import com.solmevik.BRForms.SSConstants;
import com.solmevik.BRForms.db.Form_Def;
import com.solmevik.BRForms.db.Form_Insp;
import com.solmevik.BRForms.util.CommonUtils;

// Each data row is a '|'-separated list of column values; the matching
// required entry is a '|'-separated list of "true"/"false" flags.
public class TableRowAdapter extends ArrayAdapter<String>
{
	Context context;
	int layoutResourceId;
	int formID = -1;
	int inspectionID = -1;
	int version=0;
	
	/**
	 * data and required are read at the same position, so required needs an entry for every
	 * position in data.
	 */
	String data[] = null;
	String required[] = null;
	
	public TableRowAdapter(Context context, int layoutResourceId, String[] data, String[] required, int inspectionID, int formID, int version)
	{
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.inspectionID=inspectionID;
		this.formID= formID;
		this.version= version;
		this.data = data;
		this.required = required;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// position: the row index in the table, need to get the table element from the data array
		// convertView: a previously created TableLayout, if any
		
		TableLayout tableLayout = (TableLayout)convertView;
		
		String rowstr = data[position];
		// A null required entry leaves tablerow_required null, so no column is marked. The flags
		// are split without a limit, so trailing empty flags are dropped: "true|false|" gives two
		// flags, and column 2 reads as not required.
		String requiredstr= required[position];
		// For example, "A|B|C" gives 3 columns, and "A|B|" also gives 3, the last one empty.
		String[] tablerow = rowstr.split("\\|", -1);

		// per-column required flags
		String[] tablerow_required= (requiredstr!=null)? requiredstr.split("\\|"): null;
	
		// initiate the tableLayout in the convertView
		if (tableLayout == null)
		{
			// The context must be an Activity, because it is cast to one for its inflater. The
			// layout is inflated against parent but not attached to it, as the list attaches
			// returned views itself.
			LayoutInflater layoutInflater = ((Activity)context).getLayoutInflater();
			tableLayout = (TableLayout)layoutInflater.inflate(layoutResourceId, parent, false);
			
			TableHolder holder = new TableHolder();

			//
			// instantiate a tableRow according to the field count
			//
			TableRow tableRow;
			// The row layout follows the column count. Two columns use item_tablerow_item1 and six
			// use item_tablerow_item5, while any other count, including 1 or more than 6, also
			// uses item_tablerow_item5. For example "A|B|C" has length 3 and gets
			// item_tablerow_item2.
			switch(tablerow.length)
			{
				case 2: tableRow = (TableRow)layoutInflater.inflate(R.layout.item_tablerow_item1, tableLayout, false); break;
				case 3: tableRow = (TableRow)layoutInflater.inflate(R.layout.item_tablerow_item2, tableLayout, false); break;
				case 4: tableRow = (TableRow)layoutInflater.inflate(R.layout.item_tablerow_item3, tableLayout, false); break;
				case 5: tableRow = (TableRow)layoutInflater.inflate(R.layout.item_tablerow_item4, tableLayout, false); break;
				case 6: tableRow = (TableRow)layoutInflater.inflate(R.layout.item_tablerow_item5, tableLayout, false); break;
				default: tableRow = (TableRow)layoutInflater.inflate(R.layout.item_tablerow_item5, tableLayout, false); break;
			}
			
			int index=0;
			
			for(String item : tablerow)
			{
				// A column is required only when a flag exists at its index and equals "true"
				// exactly. A missing or null flag, or another spelling such as "TRUE", gives
				// false.
				boolean required= (tablerow_required!=null && index< tablerow_required.length && tablerow_required[index]!=null)?
						(tablerow_required[index].equals("true")): false;
				
				// Cells are looked up inside the new row before it is added to the layout. An
				// index with no matching id gives null, and that null is what gets stored in the
				// holder.
				TextView storedTextView = setSubElementValue(index, tableRow, item, required);
				
				// Column 5 is already filled above when this check stops the loop, so at most six
				// cells get text, while only columns 0 to 4 are kept in the holder.
				if(index>=5)
					break;
				
				// hold the added TextViews in the holder
				setHolder(holder, storedTextView, index);
				
				index++;
			}
			
			// The row is attached only after its cells are filled. The holder goes into the
			// layout's tag, which the reuse branch reads back.
			tableLayout.addView(tableRow);			
			tableLayout.setTag(holder);
		}
		else
		{
			TableHolder holder = (TableHolder)tableLayout.getTag();

			int index=0;
			for(String item : tablerow)
			{
				// On a recycled layout the cap comes first, so columns 0 to 5 are refreshed.
				if(index>5)
					break;
				
				boolean required= (tablerow_required!=null && index< tablerow_required.length && tablerow_required[index]!=null)?
						(tablerow_required[index].equals("true")): false;

				// On reuse, cells are searched from the whole TableLayout, so they are found
				// through the attached row by id.
				TextView storedTextView= setSubElementValue(index, tableLayout, item, required);
				index++;
			}
		}
		
		return(tableLayout);
	}

	/**
	 * Indices above 5 are ignored, matching the six holder fields.
	 */
	private void setHolder(TableHolder holder, TextView tv, int i) {
		switch(i)
		{
			case 0: holder.textView0= tv; break;
			case 1: holder.textView1= tv; break;
			case 2: holder.textView2= tv; break;
			case 3: holder.textView3= tv; break;
			case 4: holder.textView4= tv; break;
			case 5: holder.textView5= tv; break;
			default: break;
		}
	}
	private void setHolderValue(TableHolder holder, int i, String value) {
		switch(i)
		{
			case 0: holder.textView0.setText(value); break;
			case 1: holder.textView1.setText(value); break;
			case 2: holder.textView2.setText(value); break;
			case 3: holder.textView3.setText(value); break;
			case 4: holder.textView4.setText(value); break;
			case 5: holder.textView5.setText(value); break;
			default: break;
		}
	}
	
	private TextView addNumberControl(TableRow tableRow, int number)
	{
		TextView textView= new TextView(getContext());
		
		String labelroot=String.format("%d", number);
			
		textView.setText(labelroot);
		textView.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);
		textView.setPadding(8, 8, 8, 8);
		
		return(textView);
	}

	private TextView setSubElementValue(int subElementIndex, View tableLayoutOrRow, String value, boolean required)
	{
		TextView textView= getTextView(tableLayoutOrRow, subElementIndex);
		
		// getTextView gives null for an index outside 0 to 5 or for an id the view lacks. In that
		// case nothing is changed and null is returned.
		if(textView!= null)
		{
			// A non-required cell gets the default colours of a fresh TextView, so a reused cell
			// that was red for an earlier row goes back to normal.
			if(required)
				textView.setTextColor(Color.RED);
			else
				textView.setTextColor(new TextView(getContext()).getTextColors());
			
			// A null value clears the cell instead of keeping the text from the row shown before.
			if(value!= null)
				textView.setText(value);
			else
				textView.setText("");
		}
		
		return textView;
	}

	private TextView getTextView(View tableLayoutOrRow, int subElementIndex)
	{
		switch(subElementIndex)
		{
			case 0: return (TextView)tableLayoutOrRow.findViewById(R.id.tvTableItem0);
			case 1: return (TextView)tableLayoutOrRow.findViewById(R.id.tvTableItem1);
			case 2: return (TextView)tableLayoutOrRow.findViewById(R.id.tvTableItem2);
			case 3: return (TextView)tableLayoutOrRow.findViewById(R.id.tvTableItem3);
			case 4: return (TextView)tableLayoutOrRow.findViewById(R.id.tvTableItem4);
			case 5: return (TextView)tableLayoutOrRow.findViewById(R.id.tvTableItem5);
			default:break;
		}
		
		return null;
	}
	
	/**
	 * Turns an element's stored answer into display text. It prefers the inspection answer and
	 * falls back to the definition default. Types not listed return "".
	 */
	private String getSubElementValue(int elementType, Form_Insp insp, Form_Def def)
	{
		switch(elementType)
		{
			case SSConstants.QE_TYPE_FREEENTRY: 
			case SSConstants.QE_TYPE_VIOLATIONFREEENTRY: 
				// Text answers count only when bAnswered is set; an unanswered inspection falls
				// back to the definition default. With neither, the switch breaks out and "" is
				// returned.
				if(insp!= null && insp.bAnswered)
					return insp.AnswerString1;
				else if(def!=null)
					return def.defaultString1;
				
				break; 
				
			// check boxes
			case SSConstants.QE_TYPE_CHECKBOX:
			case SSConstants.QE_TYPE_YESNO:
			case SSConstants.QE_TYPE_VIOLATIONCHECKBOX:
			case SSConstants.QE_TYPE_VIOLATIONYESNO: 
					// Checkboxes use the stored boolean even when bAnswered is false. Types 4 and 13
					// read Checked/Unchecked; 5 and 14 read Yes/No.
					if(insp!= null)
					{
						if(elementType== SSConstants.QE_TYPE_CHECKBOX || elementType==SSConstants.QE_TYPE_VIOLATIONCHECKBOX)
							return (insp.AnswerBoolean1? "Checked":"Unchecked");
						else
							return (insp.AnswerBoolean1? "Yes":"No");
					}
					if(elementType== SSConstants.QE_TYPE_CHECKBOX || elementType==SSConstants.QE_TYPE_VIOLATIONCHECKBOX)
						return (def.defaultBoolean1? "Checked":"Unchecked");
					else
						return (def.defaultBoolean1? "Yes":"No");
			
			case SSConstants.QE_TYPE_MULTIPLESELECTION: 
			case SSConstants.QE_TYPE_SINGLESELECTION: 
			case SSConstants.QE_TYPE_VIOLATIONMULTIPLESELECTION: 
			case SSConstants.QE_TYPE_VIOLATIONSINGLESELECTION:  
				// Types 7 and 16 behave like text fields; 6 and 15 prefer AnswerList.
				if(elementType!= SSConstants.QE_TYPE_MULTIPLESELECTION && elementType!= SSConstants.QE_TYPE_VIOLATIONMULTIPLESELECTION)
				{
					if(insp!= null && insp.bAnswered)
						return insp.AnswerString1;
					else if(def!=null)
						return def.defaultString1;
					
					break;
				}
				// Multiple selection returns AnswerList only when the inspection is answered and
				// the list is non-null; otherwise it returns the definition's defaultString1.
				if(insp!= null && insp.AnswerList!= null && insp.bAnswered)
					return insp.AnswerList;
				return def.defaultString1;
			
			case SSConstants.QE_TYPE_SELECTIONLIST: 
			case SSConstants.QE_TYPE_VIOLATIONSELECTIONLIST: 
				if(insp!= null && insp.bAnswered)
					return insp.AnswerString1;
				else if(def!=null)
					return def.defaultString1;
				
				break;
				
			// date
			case SSConstants.QE_TYPE_DATE: 
			case SSConstants.QE_TYPE_VIOLATIONDATE: 
				// Dates use AnswerDate1 whenever it is non-empty, without checking bAnswered.
				// Otherwise they use a non-empty default date, and otherwise the localized no-date
				// string.
				if(insp!= null && insp.AnswerDate1!= null && !insp.AnswerDate1.isEmpty())
					return (CommonUtils.formatDate(getContext(), insp.AnswerDate1));
				else if(def.defaultDate1!= null && !def.defaultDate1.isEmpty())
					return (CommonUtils.formatDate(getContext(), def.defaultDate1));
				else
					return getContext().getString(R.string.no_date);
			
			// time
			case SSConstants.QE_TYPE_TIME: 
			case SSConstants.QE_TYPE_VIOLATIONTIME: 
				// The fallback order matches the date case, with the value formatted as a time and
				// the no-time string as the last resort.
				if(insp!= null && insp.AnswerDate1!= null && !insp.AnswerDate1.isEmpty())
					return (CommonUtils.formatTime(getContext(), insp.AnswerDate1));
				else if(def.defaultDate1!= null && !def.defaultDate1.isEmpty())
					return (CommonUtils.formatTime(getContext(), def.defaultDate1));
				else
					return getContext().getString(R.string.no_time);
				
			// date and time
			case SSConstants.QE_TYPE_DATETIME: 
			case SSConstants.QE_TYPE_VIOLATIONDATETIME: 
				// The fallback order matches the date case, with the value formatted as date and
				// time and the no-date-time string as the last resort.
				if(insp!= null && insp.AnswerDate1!= null && !insp.AnswerDate1.isEmpty())
					return (CommonUtils.formatDateTime(getContext(), insp.AnswerDate1));
				else if(def.defaultDate1!= null && !def.defaultDate1.isEmpty())
					return (CommonUtils.formatDateTime(getContext(), def.defaultDate1));
				else
					return getContext().getString(R.string.no_date_time);
				
			// These three types show a fixed label instead of any stored value.
			case SSConstants.QE_TYPE_DIGITALSIGNATURE: 
				return "Signature";
				
			case SSConstants.QE_TYPE_BARCODECHECKPOINT: 
				return "Barcode";
			
			case SSConstants.QE_TYPE_STATUSFLAG: 
				return "StatusTag";
			
			default: break;
		}
		
		return "";
	}
	
	/**
	 * True for the four checkbox types that getSubElementValue renders as Checked/Unchecked or
	 * Yes/No.
	 */
	private boolean isCheckItem(int elementType)
	{
		return (elementType==SSConstants.QE_TYPE_CHECKBOX
				|| elementType==SSConstants.QE_TYPE_VIOLATIONCHECKBOX
				|| elementType==SSConstants.QE_TYPE_YESNO
				|| elementType==SSConstants.QE_TYPE_VIOLATIONYESNO
				);
	}

	/**
	 * Holds one row's cell views, one field per column index 0 to 5, filled through setHolder when
	 * the layout is first built.
	 */
	static class TableHolder
	{
		TextView textView0;
		TextView textView1;
		TextView textView2;
		TextView textView3;
		TextView textView4;
		TextView textView5;
	}
}
