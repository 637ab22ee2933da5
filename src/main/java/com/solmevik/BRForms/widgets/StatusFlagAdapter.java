/*
 * Shows an array of StatusFlag entries as list rows, each inflated from the given layout with an
 * icon and a title. A holder kept in the row's tag lets a reused row skip findViewById, so the
 * lookups run only when a row is first inflated.
 */
package com.solmevik.BRForms.widgets;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmevik.BRForms.R;

public class StatusFlagAdapter extends ArrayAdapter<StatusFlag>
{

	Context context;
	int layoutResourceId;
	StatusFlag data[] = null;
	
	public StatusFlagAdapter(Context context, int layoutResourceId, StatusFlag[] data)
	{
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		StatusHolder holder = null;
		
		if(row == null)
		{
			// The context must be an Activity, because it is cast to one to get its inflater;
			// another Context type throws ClassCastException.
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			
			holder = new StatusHolder();
			holder.imgIcon = (ImageView)row.findViewById(R.id.imageStatus);
			holder.txtTitle = (TextView)row.findViewById(R.id.statustext);
			
			row.setTag(holder);
		}
		else
		{
			holder = (StatusHolder)row.getTag();
		}
		
		StatusFlag statusflag = data[position];
		// A null entry leaves the row's icon and title as they already were.
		if(statusflag!=null)
		{
			holder.txtTitle.setText(statusflag.title);
			holder.imgIcon.setImageResource(statusflag.icon);
		}
		
		return row;
	}
	
	static class StatusHolder
	{
		ImageView imgIcon;
		TextView txtTitle;
	}
}
