/*
 * Lets the user pick a form from the newest version of each stored form and returns the pick to
 * the calling activity. onCreate reads the caller's extras, wires a SearchView to the adapter's
 * filter, loads form rows from the database through getFormItems and only then builds the adapter
 * over ListFormsContent.ITEM_DISPLAY_FORMS_MAP. Filtering rewrites that shared list in place, and
 * onListItemClick reads the same list by position, so a tap always maps to the row currently
 * shown. The chosen form comes back as "formID|formVersion", together with the caller's tag and
 * link id.
 */
package com.solmevik.BRForms;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Filter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;

import com.solmevik.BRForms.data.ListFormsContent;
import com.solmevik.BRForms.db.BRFormsDBHelper;
import com.solmevik.BRForms.db.queryraw;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NewFormListActivity extends ListActivity {

    /**
     * Opaque value from the caller, sent back unchanged with the result so the caller can tell
     * which request it answered.
     */
    private String tag = "";
    private int linkId = 0;
    /**
     * Value to scroll to in onResume; may be null when the caller sends no such extra.
     */
    private String selectedValue = "";
    private AbsListView mListView;
    private List<String> itemList;
    private ListAdapter mAdapter;

    /**
     * Intent extra keys shared with the caller; EXTRA_LISTHELPERRESULT carries the chosen
     * "formID|formVersion" string back.
     */
    public static final String EXTRA_LISTHELPERTITLE = "com.solmevik.ScanSeries.ui.ListHelperActivity.LISTHELPERTITLE";
    public static final String EXTRA_LISTHELPERARRAY = "com.solmevik.ScanSeries.ui.ListHelperActivity.LISTHELPERARRAY";
    public static final String EXTRA_LISTHELPERLINKID = "com.solmevik.ScanSeries.ui.ListHelperActivity.LISTHELPERLINKID";
    public static final String EXTRA_LISTHELPERTAG = "com.solmevik.ScanSeries.ui.ListHelperActivity.LISTHELPERTAG";
    public static final String EXTRA_LISTHELPERSELECTEDVALUE = "com.solmevik.ScanSeries.ui.ListHelperActivity.LISTHELPERSELECTEDVALUE";
    public static final String EXTRA_LISTHELPERRESULT = "com.solmevik.ScanSeries.ui.ListHelperActivity.LISTHELPERRESULT";
    /**
     * Map keys for each row's two lines; they must match the keys of the maps in
     * ListFormsContent.ITEM_DISPLAY_FORMS_MAP.
     */
    private static final String TEXT1 = "text1";
    private static final String TEXT2 = "text2";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_helper);

        Intent i = getIntent();

        String title = i.getStringExtra(EXTRA_LISTHELPERTITLE);
        if (title != null) setTitle(title);

        this.itemList = i.getStringArrayListExtra(EXTRA_LISTHELPERARRAY);
        this.tag = i.getStringExtra(EXTRA_LISTHELPERTAG);
        this.linkId = i.getIntExtra(EXTRA_LISTHELPERLINKID, 0);
        this.selectedValue = i.getStringExtra(EXTRA_LISTHELPERSELECTEDVALUE);

        mListView = getListView();

        SearchView searchTemplates =
                (SearchView) findViewById(R.id.searchTemplates);
        if (null != searchTemplates) {
            searchTemplates.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {

                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // An empty query passes "" to the filter, which then restores every original
                    // row.
                    if (TextUtils.isEmpty(newText)) {
                        ((FilteredAdapter) getListView().getAdapter())
                                .getFilter().filter("");
                        getListView().clearTextFilter();
                    } else {
                        ((FilteredAdapter) getListView().getAdapter())
                                .getFilter().filter(newText.toString());
                    }
                    // Returning false leaves the SearchView's default handling in place.
                    return false;
                }
            });
            searchTemplates.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    return false;
                }
            });
        }

        // Must run before setFragmentAdapter so ListFormsContent is rebuilt from the database
        // before the adapter is created.
        getFormItems(this);
        setFragmentAdapter();

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // the item text holds Ver:<formversion> followed by FormID:<formid>.
        // our return value is <formid>|<formversion>

        String listItem = ListFormsContent.ITEM_DISPLAY_FORMS_MAP.get(position).get(TEXT2);
        // Text2 must contain "Ver:" before "FormID:". For "Ver: 3 FormID: 12" the version slice is
        // " 3 " and the id slice is " 12", which gives the result "12|3".
        int lastPos = listItem.indexOf("Ver:") + 4;
        int stopPos = listItem.indexOf("FormID:");
        int formVersion = Integer.parseInt(listItem.substring(lastPos, stopPos).trim());

        lastPos = listItem.indexOf("FormID:") + 7;
        stopPos = listItem.length();
        int formID = Integer.parseInt(listItem.substring(lastPos, stopPos).trim());

        String ret = String.format("%d|%d", formID, formVersion);
        // The result is put on the launching intent itself, so any extras the caller sent are
        // returned along with it.
        Intent i = getIntent();
        i.putExtra(EXTRA_LISTHELPERRESULT, ret);
        i.putExtra(EXTRA_LISTHELPERTAG, tag);
        i.putExtra(EXTRA_LISTHELPERLINKID, linkId);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Keeps origData, a private copy of the rows taken at construction, so every query is matched
     * against the full set rather than against an earlier filtered result.
     */
    private class FilteredAdapter extends SimpleAdapter {
        List<Map<String,String>> origData = null;
        List<Map<String,String>> data = new ArrayList<Map<String, String>>();

        public FilteredAdapter(Context context, List<Map<String, String>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);

            this.data.addAll(data);
            origData = new ArrayList<Map<String, String>>();
            origData.addAll(data);
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @SuppressLint("DefaultLocale")
                @Override
                protected FilterResults performFiltering(CharSequence filterText) {
                    String tmpFilterText = filterText.toString();
                    String lcFilterText = tmpFilterText.toLowerCase();
                    FilterResults fr = new FilterResults();

                    // in case the filter box is empty, just return the original data
                    if (lcFilterText != null && lcFilterText.toString().length() > 0) {
                        List<Map<String, String>> filtered = new ArrayList<Map<String, String>>();
                        String lcSrc = "";
                        for (Map<String, String> element : origData) {
                            Object fieldValue = element.get(NewFormListActivity.TEXT1);
                            lcSrc = fieldValue.toString().toLowerCase();
                            if (lcSrc.contains(lcFilterText)) {
                                filtered.add(element);
                                continue;
                            }
                            fieldValue = element.get(NewFormListActivity.TEXT2);
                            lcSrc = fieldValue.toString().toLowerCase();
                            if (lcSrc.contains(lcFilterText)) {
                                filtered.add(element);
                            }
                        }
                        fr.values = filtered;
                        fr.count = filtered.size();
                    } else {
                        fr.values = origData;
                        fr.count = origData.size();
                    }
                    return fr;
                }

                @Override
                protected void publishResults(CharSequence filterText,
                                              FilterResults filteredValues) {

                    // Runs after performFiltering and refills the list the adapter displays;
                    // notifyDataSetChanged then redraws the rows.
                    ListFormsContent.ITEM_DISPLAY_FORMS_MAP.clear();

                    @SuppressWarnings("unchecked")
                    List<Map<String, String>> ts = (List<Map<String, String>>) filteredValues.values;
                    for (Map<String, String> estr : ts) {
                        ListFormsContent.ITEM_DISPLAY_FORMS_MAP.add(estr);
                    }
                    notifyDataSetChanged();
                }
            };
        }
    }

    private void setFragmentAdapter() {
        String[] from = {NewFormListActivity.TEXT1, NewFormListActivity.TEXT2};
        int[] to = {R.id.text1, R.id.text2};

        mAdapter = new FilteredAdapter(
                this, ListFormsContent.ITEM_DISPLAY_FORMS_MAP, R.layout.item_form_list_form, from, to);

        mListView.setAdapter(mAdapter);
    }

    /**
     * Picks the highest version of each formid by joining forms to a per-formid MAX(version)
     * subquery, ordered by title. Each row is read as [formID, version, title]. Returns null when
     * the query yields no rows or fails, and a failure is only printed.
     */
    public static List<ListFormsContent.FormDefItem> getFormItems(Context context) {

        List<ListFormsContent.FormDefItem> fdArray = null;

        BRFormsDBHelper brFormDBHelper = BRFormsDBHelper.createInstance(context);

        try {

            GenericRawResults<String[]> rawResults = brFormDBHelper.queryRaw(queryraw.class, "Select forms.formID, forms.version, forms.title from forms inner join (SELECT  formid, MAX(version) AS version FROM Forms GROUP BY formid) as topForms on (Forms.formid=topforms.formid and Forms.version = topForms.version) order by forms.title");
            if (null != rawResults) {
                try {
                    List<String[]> results = rawResults.getResults();
                    if (results.size() > 0) {
                        fdArray = new ArrayList<ListFormsContent.FormDefItem>();

                        // ListFormsContent is cleared only when at least one row came back, so an
                        // empty result leaves the previous items in place.
                        ListFormsContent.removeAllFormItems();
                        for (String[] rslt : results) {
                            ListFormsContent.FormDefItem formDefItem = new ListFormsContent.FormDefItem();
                            formDefItem.formID = Integer.parseInt(rslt[0]);
                            formDefItem.formVersion = Integer.parseInt(rslt[1]);
                            formDefItem.formName = rslt[2];
                            ListFormsContent.addFormItem(formDefItem);

                            fdArray.add(formDefItem);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return fdArray;
    }

    @Override
    public void onResume(){
        super.onResume();

        // if we have something selected, set the selection
        if (null != selectedValue && selectedValue.length() > 0) {
            int position = -1;
            int index = 0;
            for (String item : itemList) {
                if (item.equals(selectedValue)) {
                    position = index;
                    break;
                }
                index++;
            }
            if (position > -1) getListView().setSelection(position);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_list_helper, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up button closes the list without calling setResult.
        if (id == android.R.id.home) {
            // This is called when the Home (Up) button is pressed
            // in the Action Bar.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
