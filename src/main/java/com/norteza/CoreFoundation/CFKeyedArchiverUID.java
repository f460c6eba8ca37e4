package com.norteza.CoreFoundation;

/**
 * A reference of a keyed archive: the index of an object in "$objects".
 */
public class CFKeyedArchiverUID extends CFBaseTypes {

	private final int m_value;

	public CFKeyedArchiverUID(int value)
	{
		m_value = value;
	}

	@Override
	public CFTypeID getType()
	{
		return CFTypeID.kPlistUID;
	}

	public int getValue()
	{
		return m_value;
	}

	@Override
	public String toString()
	{
		return "UID(" + m_value + ")";
	}
}
