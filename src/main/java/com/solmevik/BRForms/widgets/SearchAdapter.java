/*
 * Shows one row per Inspection with three lines: title with identifier; sync date, form title and
 * version; and building link text. It follows the view-holder pattern: the holder is stored as the
 * row's tag when the row is inflated and read back when the list recycles that row. The context
 * has to be an Activity because the inflater is taken from it.
 */
package com.solmevik.BRForms.widgets;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solmevik.BRForms.R;
import com.solmevik.BRForms.api.Inspection;
import com.solmevik.BRForms.util.CommonUtils;

public class SearchAdapter extends ArrayAdapter<Inspection> {
    Context context;
    int layoutResourceId;
    /**
     * The same array passed to the base adapter, so its length sets the row count and getView
     * indexes it by position.
     */
    Inspection data[] = null;

    public SearchAdapter(Context context, int layoutResourceId, Inspection[] data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        SearchHolder holder = null;

        if (row == null) {
            // The cast fails with a ClassCastException if the adapter was built with a context
            // that is not an Activity.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new SearchHolder();
            holder.txtTitle = (TextView) row.findViewById(R.id.textTitle1);
            holder.txtFormInfo = (TextView) row.findViewById(R.id.textTitle2);
            holder.txtLinkInfo = (TextView) row.findViewById(R.id.textTitle3);

            row.setTag(holder);
        } else {
            holder = (SearchHolder) row.getTag();
        }

        Inspection insp = data[position];

        // A null entry leaves a recycled row showing the text from its previous item.
        if (insp != null) {
            holder.txtTitle.setText(String.format("%s [%s]", insp.title, insp.identifier));
            holder.txtFormInfo.setText(String.format("%s Form: %s Ver: %s", CommonUtils.formatDate(context, insp.syncronizedDate), insp.formTitle, insp.formVersion));
            // The link line appears only when the building ID is non-null and the name is
            // non-empty, for example ID 12 with name North gives "Linked to: [12] North"; the name
            // must be non-null whenever the ID is set.
            if (insp.linkedBuildingID != null && !insp.linkedBuildingName.isEmpty()) {
                holder.txtLinkInfo.setText(String.format("Linked to: [%s] %s", insp.linkedBuildingID, insp.linkedBuildingName));
            } else {
                holder.txtLinkInfo.setText("Not Linked to Building");
            }
        }

        return row;
    }

    static class SearchHolder {
        TextView txtTitle;
        TextView txtFormInfo;
        TextView txtLinkInfo;
    }
}
