/*
 * Keeps the item list behind a list adapter and chooses a sorted or insertion-ordered list once,
 * at construction. Readers get null instead of an exception for a bad position or an empty list,
 * and reOrderList re-sorts only the sorted variant.
 */
package com.norteza.Widgets;

import com.norteza.util.SortedArrayList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public abstract class PTTBaseAdapterData<T>
{
	//////////////////////////////////////////////////////////////////
	// Members.
	//////////////////////////////////////////////////////////////////
	private final List<T>	mItems;
	
	
	//////////////////////////////////////////////////////////////////
	// Constructor.
	//////////////////////////////////////////////////////////////////
	public PTTBaseAdapterData(Comparator<T> comparator)
	{
		// A null comparator gives a plain ArrayList, so items stay in the order they were added.
		if (comparator != null)
		{
			mItems = new SortedArrayList<T>(comparator);
		}
		else
		{
			mItems = new ArrayList<T>();
		}
	}
	
	
	//////////////////////////////////////////////////////////////////
	// Subclasses can use these methods.
	//////////////////////////////////////////////////////////////////
	public void addItem(T item)
	{
		mItems.add(item);
	}
	
	public void fillItems(List<T> items)
	{
		// Replaces the current contents instead of appending to them.
		clearItems();
		
		mItems.addAll(items);
	}
	
	//////////////////////////////////////////////////////////////////
	// Public functions.
	//////////////////////////////////////////////////////////////////
	public int getItemsCount()
	{
		return mItems.size();
	}
	
	public T getItem(int position)
	{
		// Example: with three items, getItem(3) or getItem(-1) returns null.
		return (position >= 0 && position < mItems.size()) ? mItems.get(position) : null;
	}
	
	public T getLastItem()
	{
		final int count = getItemsCount();
		
		return count > 0 ? mItems.get(count - 1) : null;
	}
	
	public int indexOfItem(T object)
	{
		return mItems.indexOf(object);
	}
	
	public Iterator<T> itemsIterator()
	{
		return mItems.iterator();
	}
	
	public boolean removeItem(T item)
	{
		return mItems.remove(item);
	}
	
	public void clearItems()
	{
		mItems.clear();
	}
	
	protected void reOrderList()
	{
		// A plain ArrayList has no ordering to restore, so nothing happens for it.
		if (mItems instanceof SortedArrayList<?>)
		{
			((SortedArrayList<T>)mItems).sort();
		}
	}
}
