package com.solmevik.BRForms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.solmevik.BRForms.data.FormData;
import com.solmevik.BRForms.db.Form_Def;
import com.solmevik.BRForms.widgets.FormExpandableAdapter;

/**
 * The inspection outline: the form's questions grouped under their headers, with their state
 * icons. A tap opens the pager at that question.
 */
public class BRItemListActivity extends BRActivity {

    private ExpandableListView listItems;
    private FormExpandableAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_list);

        String title = getIntent().getStringExtra(SSConstants.EXTRA_FORM_TITLE);
        if (title != null) setTitle(title);

        listItems = (ExpandableListView) findViewById(R.id.listItems);

        listItems.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Form_Def fd = (Form_Def) mAdapter.getChild(groupPosition, childPosition);
                Intent intent = new Intent(BRItemListActivity.this, BRItemActivity.class);
                intent.putExtra(SSConstants.EXTRA_FORM_ID, formID);
                intent.putExtra(SSConstants.EXTRA_FORM_VERSION, version);
                intent.putExtra(SSConstants.EXTRA_INSPECTION_ID, inspectionID);
                intent.putExtra(SSConstants.EXTRA_LIST_TYPE, "listItem");
                intent.putExtra(SSConstants.EXTRA_ITEM_POSITION, fd.index);
                intent.putExtra(SSConstants.EXTRA_FORM_ELEMENT_ORDER, fd.elementOrder);
                startActivity(intent);
                return true;
            }
        });

        // Groups without a header show no row to tap, so they stay open; so do all groups when
        // the form has no headers.
        listItems.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return !FormData.headersExpandable || mAdapter.getKeepExpandedHeaders().contains(groupPosition);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume, so the icons show what was answered in the pager.
        FormExpandableAdapter.allExpandable = FormData.getFormDataSkipTablesHash(this, formID, version, inspectionID);
        mAdapter = new FormExpandableAdapter(this);
        listItems.setAdapter(mAdapter);
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            listItems.expandGroup(i);
        }
    }
}
