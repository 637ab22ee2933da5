/*
 * A pager adapter that batches page adds and removes into one FragmentTransaction, which
 * finishUpdate commits. mFragments holds live pages by position, and mSavedState holds the state
 * of removed ones, with both lists padded with nulls. setPrimaryItem gives only the current page a
 * visible menu and user-visible hint.
 */
package com.solmevik.BRForms.widgets;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager adapter over framework fragments. A page that leaves the pager is removed from the
 * FragmentManager with its saved state kept, and gets that state back when it is built again.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {
    private final FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction = null;
    private ArrayList<Fragment.SavedState> mSavedState = new ArrayList<Fragment.SavedState>();
    private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
    private Fragment mCurrentPrimaryItem = null;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /** Returns a new fragment for the page at position. */
    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A page that is still live is returned as it is, with no transaction.
        if (mFragments.size() > position && mFragments.get(position) != null) {
            return mFragments.get(position);
        }
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        Fragment fragment = getItem(position);
        // State saved when the page was destroyed is set before the fragment is added, which
        // setInitialSavedState requires.
        if (mSavedState.size() > position && mSavedState.get(position) != null) {
            fragment.setInitialSavedState(mSavedState.get(position));
        }
        // Pads with nulls up to the position. Position 3 on an empty list adds four nulls, then
        // sets index 3.
        while (mFragments.size() <= position) {
            mFragments.add(null);
        }
        // Every new page starts hidden, and setPrimaryItem shows the current one.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        mFragments.set(position, fragment);
        mCurTransaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        while (mSavedState.size() <= position) {
            mSavedState.add(null);
        }
        // Instance state can only be saved for an added fragment, and otherwise the slot holds
        // null.
        mSavedState.set(position, fragment.isAdded() ? mFragmentManager.saveFragmentInstanceState(fragment) : null);
        // The slot exists because instantiateItem padded mFragments up to this position.
        mFragments.set(position, null);
        mCurTransaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // Committing now means the pager's next isViewFromObject check can see the added
            // fragments' views. Allowing state loss lets this run after the host has saved its
            // state.
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page's view is its fragment's root view.
        return ((Fragment) object).getView() == view;
    }
}
