/*
 * Immutable boolean property list value; toString gives "true" or "false", and
 * CFBaseTypes.boolType reads it.
 */
package com.norteza.CoreFoundation;

public class CFBool extends CFBaseTypes {

	private final boolean m_value;

	public CFBool(boolean value)
	{
		m_value = value;
	}

	@Override
	public CFTypeID getType()
	{
		return CFTypeID.kPlistBool;
	}

	public boolean getValue()
	{
		return m_value;
	}

	@Override
	public String toString()
	{
		return String.valueOf(m_value);
	}
}
