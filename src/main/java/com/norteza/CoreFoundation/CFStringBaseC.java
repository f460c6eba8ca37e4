package com.norteza.CoreFoundation;

/**
 * A constant string, such as the fixed keys the archived classes write under.
 */
public class CFStringBaseC extends CFStringBaseT {

	public CFStringBaseC(String str)
	{
		super(str);
	}
}
