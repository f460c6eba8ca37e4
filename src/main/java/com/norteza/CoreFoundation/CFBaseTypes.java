package com.norteza.CoreFoundation;

import com.norteza.util.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Base of every property list value. The typed views cast to the kind that getType names, so a
 * view of another kind throws ClassCastException.
 */
public abstract class CFBaseTypes {

	public enum CFTypeID
	{
		kPlistString,
		kPlistNumber,
		kPlistBool,
		kPlistDate,
		kPlistData,
		kPlistArray,
		kPlistSet,
		kPlistDictionary,
		kPlistUID,
		kPlistNull,
		kClassType
	}

	// set for a container that is archived as an object of its own instead of inline
	private boolean m_isReference;

	public abstract CFTypeID getType();

	public void setAsReference(boolean isReference)
	{
		m_isReference = isReference;
	}

	public boolean isReference()
	{
		return m_isReference;
	}

	public CFStringBaseT string() { return (CFStringBaseT) this; }

	public CFNumber number() { return (CFNumber) this; }

	public CFArray CFarray() { return (CFArray) this; }

	public CFSet set() { return (CFSet) this; }

	public CFData data() { return (CFData) this; }

	public CFDate date() { return (CFDate) this; }

	public CFKeyedArchiverUID UID() { return (CFKeyedArchiverUID) this; }

	public boolean boolType() { return ((CFBool) this).getValue(); }

	public CFCustomClass customClass() { return (CFCustomClass) this; }

	public Map<CFBaseTypes, CFBaseTypes> getDictMap() { return ((CFDictionary) this).getMapToIterate(); }

	/**
	 * Writes the text form (toString) of the value.
	 */
	public OutputStream write(OutputStream out)
	{
		try
		{
			out.write(toString().getBytes());
		}
		catch (IOException e)
		{
			Logger.e(this.getClass().getName(), e);
		}
		return out;
	}
}
