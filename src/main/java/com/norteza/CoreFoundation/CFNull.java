package com.norteza.CoreFoundation;

/**
 * The null value (archived as the "$null" object, UID 0). NULL() returns the one shared instance.
 */
public class CFNull extends CFBaseTypes {

	private static final CFNull s_null = new CFNull();

	private CFNull()
	{
	}

	public static CFNull NULL()
	{
		return s_null;
	}

	@Override
	public CFTypeID getType()
	{
		return CFTypeID.kPlistNull;
	}

	@Override
	public String toString()
	{
		return "null";
	}
}
