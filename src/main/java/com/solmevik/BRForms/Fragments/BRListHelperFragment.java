/*
 * Shows a list of strings and passes the tapped string to the hosting activity through
 * OnFragmentInteractionListener. newInstance hands every caller one static instance and replaces
 * its arguments each time with the item list and a value to preselect. onCreate copies those
 * arguments into fields. onCreateView inflates the layout, wires the click listener and empty
 * view, and attaches an ArrayAdapter over the item list; onActivityCreated then scrolls to the
 * preselected item. onAttach requires the activity to implement the listener, and onDetach clears
 * it.
 */
package com.solmevik.BRForms.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solmevik.BRForms.R;

import java.util.ArrayList;

/**
 * A fragment that shows a list of strings and reports the clicked item.
 * Activities that contain this fragment must implement the
 * {@link com.solmevik.BRForms.Fragments.BRListHelperFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class BRListHelperFragment extends Fragment
        implements AdapterView.OnItemClickListener{
    private static final String TAG = "BRListHelperFragment";
    /**
     * This single instance is returned by every newInstance call and is held statically across
     * calls.
     */
    private static BRListHelperFragment mFormFragment;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private ArrayList<String> itemList;
    private String selectedValue;

    private OnFragmentInteractionListener mListener;
    private ListAdapter mAdapter;
    private AbsListView mListView;

    /**
     * Returns the shared instance of this fragment, set up with
     * the provided parameters.
     *
     * @param param1 The items to list.
     * @param param2 The value to select.
     * @return The shared BRListHelperFragment instance.
     */
    public static BRListHelperFragment newInstance(ArrayList<String> param1, String param2) {
        if (mFormFragment == null) {
            mFormFragment = new BRListHelperFragment();
        }

        // A new Bundle is built on each call, so the previous list and selection are replaced
        // rather than merged.
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        mFormFragment.setArguments(args);

        return mFormFragment;
    }
    public BRListHelperFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            itemList = getArguments().getStringArrayList(ARG_PARAM1);
            selectedValue = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A null or empty selection skips the search and leaves the list's position as it is.
        if (this.selectedValue != null && this.selectedValue.length() > 0) {
            // find the selected index in itemList

            int cnt = -1;
            int index = 0;
            // Linear search for the first exact match; for example, items [A, B, C] with selection
            // B give cnt 1. If nothing matches, cnt stays -1 and no selection is set. mListView
            // comes from onCreateView, which the lifecycle runs before onActivityCreated.
            for (String item: itemList) {
                if (item.equals(selectedValue)) {
                    cnt = index;
                    break;
                }
                index++;
            }

            if (cnt > -1) {
                mListView.setSelection(cnt);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_listhelper_list, container, false);

        mListView = (AbsListView) view.findViewById(android.R.id.list);

        mListView.setOnItemClickListener(this);
        mListView.setEmptyView(view.findViewById(android.R.id.empty));

        setFragmentAdapter();

        return view;
    }

    private void setFragmentAdapter() {
        // The adapter wraps itemList itself, so the positions reported to onItemClick index that
        // same list.
        mAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, itemList);

        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time, with a message naming the activity, when the host does not
            // implement the listener.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that clicks arriving after detach are dropped instead of being sent to the
        // old activity.
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != mListener) {
            mListener.onFragmentInteractionClick(itemList.get(position));
        }
    }

    public void setEmptyText(CharSequence emptyText) {
        // Requires onCreateView to have run, since mListView is set there. The text is applied
        // only when the empty view is a TextView.
        View emptyView = mListView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteractionClick(String value);
    }
}
