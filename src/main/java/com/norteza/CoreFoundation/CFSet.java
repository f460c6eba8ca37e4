/*
 * Property list set in insertion order; add ignores a value equal to one already held, so two
 * CFStringBaseT with the same text count once.
 */
package com.norteza.CoreFoundation;

import java.util.Iterator;
import java.util.LinkedHashSet;

public class CFSet extends CFBaseTypes {

	private final LinkedHashSet<CFBaseTypes> m_set = new LinkedHashSet<CFBaseTypes>();

	@Override
	public CFTypeID getType()
	{
		return CFTypeID.kPlistSet;
	}

	public void add(CFBaseTypes value)
	{
		m_set.add(value);
	}

	public int size()
	{
		return m_set.size();
	}

	public Iterator<CFBaseTypes> getIterator()
	{
		return m_set.iterator();
	}

	@Override
	public String toString()
	{
		return m_set.toString();
	}
}
