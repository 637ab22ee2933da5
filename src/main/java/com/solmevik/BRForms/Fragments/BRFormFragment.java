/*
 * Lists inspections that are not deleted, newest start time first, and passes taps and long
 * presses to the hosting activity. getFormItems runs a raw join of inspection records against form
 * definitions and rebuilds the static ListInspectionContent data. refreshList then has the
 * SimpleAdapter redraw from ListInspectionContent.ITEM_DISPLAY_MAP. Clicks look rows up by
 * position in ListInspectionContent.ITEMS, so that list and the display map must stay in the same
 * order. The hosting activity must implement OnFragmentInteractionListener, or attaching fails.
 */
package com.solmevik.BRForms.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.solmevik.BRForms.R;
import com.solmevik.BRForms.data.ListInspectionContent;
import com.solmevik.BRForms.db.BRFormsDBHelper;
import com.solmevik.BRForms.db.InspectionMainRecords;
import com.solmevik.BRForms.db.queryraw;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p />
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class BRFormFragment extends Fragment implements AbsListView.OnItemClickListener , AbsListView.OnItemLongClickListener {

    private static final String TAG = "BRFormFragment";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Map keys read from each display entry and bound to the row's text1 and text2 views.
     */
    private static final String TEXT1 = "text1";
    private static final String TEXT2 = "text2";
    /**
     * Single shared instance handed out by newInstance.
     */
    private static BRFormFragment mFormFragment;
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * The fragment's ListView/GridView.
     */
    private AbsListView mListView;

    /**
     * The Adapter which will be used to populate the ListView/GridView with
     * Views.
     */
    private ListAdapter mAdapter;

    /**
     * After the first call the same object is returned each time, with only its arguments bundle
     * replaced.
     */
    public static BRFormFragment newInstance(String param1, String param2) {
        if (mFormFragment == null) {
            mFormFragment = new BRFormFragment();
        }
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        mFormFragment.setArguments(args);
        return mFormFragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public BRFormFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are optional; without them both parameters stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_brformitem_form_list, container, false);

        // The layout must contain a view with the platform list id; the listener calls below
        // dereference it.
        mListView = (AbsListView) view.findViewById(android.R.id.list);

        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        // This passes null if the layout has no empty view, and then the list shows no
        // placeholder.
        mListView.setEmptyView(view.findViewById(android.R.id.empty));

        // The adapter is bound here, while rows are loaded later in onResume through refreshList.
        setFragmentAdapter();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the database every time the fragment comes back to the foreground.
        refreshList();
    }

    public void refreshList() {
        // Unlike the archived list, nothing is null-checked here, so calling this before
        // onCreateView throws NullPointerException. onResume is safe because it runs after the
        // view is created.
        getFormItems(getActivity());
        ((SimpleAdapter) mAdapter).notifyDataSetChanged();
    }

    private void setFragmentAdapter() {
        String[] from = new String[] {TEXT1, TEXT2};
        int[] to = new int[] {R.id.text1, R.id.text2};

        // Rows are drawn from ITEM_DISPLAY_MAP with the item_form_list_form layout.
        mAdapter = new SimpleAdapter(getActivity(), ListInspectionContent.ITEM_DISPLAY_MAP, R.layout.item_form_list_form, from, to);

        mListView.setAdapter(mAdapter);
    }

    /**
     * Static and driven only by the passed Context. The table is created when missing so the join
     * below does not fail on first run.
     */
    public static void getFormItems(Context context) {
        BRFormsDBHelper dbHelper = BRFormsDBHelper.createInstance(context);

        try {
            if(!dbHelper.tableExists(InspectionMainRecords.class)) {
                dbHelper.createTable(InspectionMainRecords.class);
            }

            // Only inspections with deleted='0' whose FormID and Version both match a form row are
            // returned. Result columns are read by index below: 0 InspectionNumberID, 1 FormID, 2
            // Version, 3 Title, 4 InspectionIdentifier, 9 FormTitle.
            GenericRawResults rawResults = dbHelper.queryRaw(queryraw.class, "SELECT InspectionNumberID,InspectionMainRecords.FormID,InspectionMainRecords.Version,InspectionMainRecords.Title,InspectionIdentifier,Note,LinkBuildingID,InspectionLinkID,InspectionLinkAppID,Forms.Title as FormTitle FROM InspectionMainRecords,Forms where InspectionMainRecords.FormID=Forms.FormID AND InspectionMainRecords.Version=Forms.Version AND deleted='0' order by StartDateTime Desc");

            if(rawResults != null) {
                // The list is emptied only after the query returns; if queryRaw throws, the
                // previous items stay in place.
                ListInspectionContent.removeAllItems();
                try {
                    List<String[]> results = rawResults.getResults();
                    if(results.size() > 0) {
                        for (String[] tempRecords : results) {
                            // Integer.parseInt throws NumberFormatException on a null or
                            // non-numeric column, which neither catch handles.
                            ListInspectionContent.FormListItem formListItem = new ListInspectionContent.FormListItem(Integer.parseInt(tempRecords[0]));
                            formListItem.formID = Integer.parseInt(tempRecords[1]);
                            formListItem.formVersion = Integer.parseInt(tempRecords[2]);
                            formListItem.formInspectionTitle = tempRecords[3];
                            formListItem.formInspectionIdentifier = tempRecords[4];
                            formListItem.formName = tempRecords[9];
                            ListInspectionContent.addItem(formListItem);
                        }
                    }
                } catch (SQLException sqx) {
                    // Appending an empty string logs the text "null" when the exception has no
                    // message.
                    Log.e("getFormItems", sqx.getMessage() + "");
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast enforces the listener contract on the hosting activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the listener so taps after detach are ignored.
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes ITEMS directly, relying on ITEMS and the display rows sharing one
        // order.
        if (null != mListener) {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            mListener.onFragmentInteractionClick(ListInspectionContent.ITEMS.get(position).formID, ListInspectionContent.ITEMS.get(position).formVersion, ListInspectionContent.ITEMS.get(position).inspectionId, ListInspectionContent.ITEMS.get(position).formName, ListInspectionContent.ITEMS.get(position).formInspectionTitle);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != mListener) {
            // A long press sends identifying text and the inspection id, but no form id or
            // version.
            mListener.onFragmentInteractionLongClick(ListInspectionContent.ITEMS.get(position).inspectionId, ListInspectionContent.ITEMS.get(position).formName, ListInspectionContent.ITEMS.get(position).formInspectionTitle, ListInspectionContent.ITEMS.get(position).formInspectionIdentifier);
        }
        // Returns true, so the long press is reported as consumed, as in BRFormArchivedFragment.
        return true;
    }

    /**
     * The default content for this Fragment has a TextView that is shown when
     * the list is empty. If you would like to change the text, call this method
     * to supply the text it should use.
     */
    public void setEmptyText(CharSequence emptyText) {
        // Needs onCreateView to have run first. If the empty view is null or not a TextView, the
        // text is not shown.
        View emptyView = mListView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the tapped inspection's form id, version, inspection id, form name and
         * inspection title.
         */
        public void onFragmentInteractionClick(int formID, int formVersion, int inspectionId, String formName, String formInspectionTitle);
        /**
         * Receives the long-pressed inspection's id, form name, inspection title and identifier.
         */
        public void onFragmentInteractionLongClick(int inspectionId, String formName, String formInspectionTitle, String formInspectionIdentifier);
    }

}
