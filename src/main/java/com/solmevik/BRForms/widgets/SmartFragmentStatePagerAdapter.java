/*
 * Keeps a position-to-fragment map of the pages the pager currently holds, so callers can reach a
 * live fragment by its position. instantiateItem adds the fragment the superclass returns and
 * destroyItem removes it before handing off, so the map follows the pages that exist.
 */
package com.solmevik.BRForms.widgets;

import android.app.Fragment;
import android.app.FragmentManager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class SmartFragmentStatePagerAdapter<T extends Fragment> extends FragmentStatePagerAdapter
{
	protected SparseArray<T> registeredFragments;
	protected View container;

	public SmartFragmentStatePagerAdapter(FragmentManager fragmentManager)
	{
		super(fragmentManager);
		registeredFragments= new SparseArray<T>();
	}
	
	/**
	 * fragmentCount only sizes the map up front; it does not limit how many fragments can be
	 * registered.
	 */
	public SmartFragmentStatePagerAdapter(FragmentManager fragmentManager, int fragmentCount)
	{
		super(fragmentManager);
		setFragmentCapacity(fragmentCount);
	}
	
	public void setFragmentCapacity(int fragmentCount)
	{
		// Replaces the map, so fragments registered before this call are no longer returned by
		// getRegisteredFragment.
		registeredFragments= new SparseArray<T>(fragmentCount);
	}

	// Register the fragment when the item is instantiated
	@SuppressWarnings("unchecked")
	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		this.container= container;
		T fragment= (T)super.instantiateItem(container, position);
		registeredFragments.put(position, fragment);
		return fragment;
	}

	// Unregister when the item is inactive
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		registeredFragments.remove(position);
		super.destroyItem(container, position, object);
	}

	// Returns the fragment for the position (if instantiated)
	public T getRegisteredFragment(int position)
	{
		// A position that is not instantiated, or was destroyed, gives null.
		return registeredFragments.get(position);
	}
}
