/*
 * Ordered property list array backed by an ArrayList; at throws IndexOutOfBoundsException outside
 * 0..size-1, and nativeArray and getIterator expose the live list, so changes through them show in
 * the array.
 */
package com.norteza.CoreFoundation;

import java.util.ArrayList;
import java.util.Iterator;

public class CFArray extends CFBaseTypes {

	private final ArrayList<CFBaseTypes> m_array;

	public CFArray()
	{
		m_array = new ArrayList<CFBaseTypes>();
	}

	public CFArray(int capacity)
	{
		m_array = new ArrayList<CFBaseTypes>(capacity);
	}

	@Override
	public CFTypeID getType()
	{
		return CFTypeID.kPlistArray;
	}

	public void push(CFBaseTypes value)
	{
		m_array.add(value);
	}

	public CFBaseTypes at(int index)
	{
		return m_array.get(index);
	}

	public int size()
	{
		return m_array.size();
	}

	public Iterator<CFBaseTypes> getIterator()
	{
		return m_array.iterator();
	}

	public ArrayList<CFBaseTypes> nativeArray()
	{
		return m_array;
	}

	@Override
	public String toString()
	{
		return m_array.toString();
	}
}
