/*
 * Feeds an expandable list from the static allExpandable map, where each key is a group header and
 * its value lists the Form_Def children under it. Headers are built lazily by getGroups the first
 * time getGroupCount finds none, so the map has to be filled before the list first asks for its
 * size, and later key changes are not seen while listHeaders is non-empty. Headers titled "none"
 * or empty are drawn one pixel high and invisible, and their positions are collected in
 * keepExpandedHeaders for callers to read. Child rows get a status icon derived from the element's
 * viewed, answered and violation flags.
 */
package com.solmevik.BRForms.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmevik.BRForms.ControlFragments.BRItemFragment;
import com.solmevik.BRForms.R;
import com.solmevik.BRForms.SSConstants;
import com.solmevik.BRForms.db.Form_Def;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormExpandableAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * Static, so every adapter instance reads the same map; its key set decides the groups and
     * each value supplies that group's children.
     */
    public static HashMap<String, List<Form_Def>> allExpandable;
    private List<String> listHeaders;
    /**
     * Filled from getGroupView each time a hidden header is bound, so the same position can be
     * appended many times as the list redraws.
     */
    private List<Integer> keepExpandedHeaders = new ArrayList<>();

    public List<Integer> getKeepExpandedHeaders() {
        return keepExpandedHeaders;
    }

    public FormExpandableAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getGroupCount() {
        if (listHeaders == null || listHeaders.size() == 0) {
            getGroups();
        }
        return listHeaders.size();
    }

    /**
     * Map keys are distinct, so each non-empty key becomes one header, in the HashMap's iteration
     * order, which is not fixed. For keys A, B, C: A is held, B adds A, C adds B, and the final
     * add gives [A, B, C]. An empty key is kept only when it is iterated last, since an empty
     * lastHeader is simply replaced by the next key.
     */
    private void getGroups() {
        listHeaders = new ArrayList<>();

        String lastHeader = "";

        if (allExpandable != null) {
            if (allExpandable.size() > 0) {
                for (Map.Entry<String, List<Form_Def>> entry : allExpandable.entrySet()) {
                    if (lastHeader.isEmpty()) {
                        lastHeader = entry.getKey();
                    } else {
                        if (!entry.getKey().equals(lastHeader)) {
                            listHeaders.add(lastHeader);
                            lastHeader = entry.getKey();
                        }
                    }
                }
                // Adds the header still pending after the loop; this is only reached for a
                // non-empty map, so lastHeader already holds a key.
                listHeaders.add(lastHeader);
            }
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // With no headers built yet the count is 0, and a header missing from the map also yields
        // 0 children.
        if (listHeaders != null && listHeaders.size() > 0) {
            String header = listHeaders.get(groupPosition);
            List<Form_Def> childs = allExpandable.get(header);
            return childs != null ? childs.size() : 0;
        } else {
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return listHeaders.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        String header = (String) getGroup(groupPosition);

        if (header != null) {
            List<Form_Def> listChildren = allExpandable.get(header);
            // A missing or empty child list returns null, and getChildView then leaves the view's
            // previous contents as they are.
            if (listChildren != null && listChildren.size() > 0) {
                return listChildren.get(childPosition);
            }
        }

        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Ids are plain positions, so child ids repeat across groups; hasStableIds returning false
     * tells the list not to rely on them.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater listInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout's own params are replaced by the
            // AbsListView params set below.
            convertView = listInflater.inflate(R.layout.expandable_list_header, null);
        }

        TextView tvHeader = (TextView) convertView.findViewById(R.id.tvExpandableListHeader);

        if (tvHeader != null) {
            tvHeader.setTag(groupPosition);

            // headerTitle must be non-null; a title of "none" or an empty title hides the header
            // instead of showing it.
            if (!headerTitle.equals("none") && !headerTitle.isEmpty()) {
                //has a header. Add to textview, set height to size of normal element
                tvHeader.setText(headerTitle);
                int height = context.getResources()
                        .getDimensionPixelSize(R.dimen.list_item_height);
                convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                convertView.setVisibility(View.VISIBLE);
            } else {
                //make very, very small
                convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                convertView.setVisibility(View.INVISIBLE);
                // Recorded so the caller can keep these invisible groups expanded, because their
                // header cannot be tapped.
                keepExpandedHeaders.add(groupPosition);
            }
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater listInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = listInflater.inflate(R.layout.expandable_list_detail, null);
        }
        ImageView imgCheckBox = (ImageView) convertView.findViewById(R.id.form_checkbox);
        TextView txtElement = (TextView) convertView.findViewById(R.id.lItemName);

        Form_Def fd = (Form_Def) getChild(groupPosition, childPosition);

        if (fd != null) {
            // A table start always shows the table icon, whatever its viewed or answered flags
            // are.
            if (fd.elementType == SSConstants.QE_TYPE_TABLESTART) {
                imgCheckBox.setImageResource(R.drawable.table2);
            } else {
                // Viewed and answered: red if the type is a violation type and bViolation is set,
                // green if it is a violation type without a violation, blue checked otherwise.
                // Viewed but unanswered gives blue unchecked, and unviewed items show the plain
                // checked or unchecked box according to bAnswered.
                if (fd.bViewed) {
                    if (fd.bAnswered) {
                        if (BRItemFragment.isViolationFragment(fd.elementType)) {
                            if (fd.bViolation) {
                                imgCheckBox.setImageResource(R.drawable.checkbox_red_checked);
                            } else {
                                imgCheckBox.setImageResource(R.drawable.checkbox_green_checked);
                            }
                        } else {
                            imgCheckBox.setImageResource(R.drawable.checkbox_blue_checked);
                        }
                    } else {
                        //has not been answered
                        imgCheckBox.setImageResource(R.drawable.checkbox_blue_unchecked);
                    }
                } else {
                    if (fd.bAnswered) {
                        imgCheckBox.setImageResource(R.drawable.checkbox_checked);
                    } else {
                        imgCheckBox.setImageResource(R.drawable.checkbox_unchecked);
                    }
                }
            }
            // elementString has to be non-null; surrounding whitespace is trimmed only for
            // display.
            txtElement.setText(fd.elementString.trim());
            // The colour is set on both branches because a recycled view keeps whatever colour it
            // was last given.
            if (fd.requiredField) {
                Log.d("FormExpandableAdapter", String.format("%s is required", fd.elementString));
                txtElement.setTextColor(Color.RED);
            } else {
                txtElement.setTextColor(Color.BLACK);
            }
        }
        return convertView;
    }
}
