package com.norteza.CoreFoundation;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A dictionary in insertion order. The typed getters look a key up by its text.
 */
public class CFDictionary extends CFBaseTypes {

	private final LinkedHashMap<CFBaseTypes, CFBaseTypes> m_map = new LinkedHashMap<CFBaseTypes, CFBaseTypes>();

	@Override
	public CFTypeID getType()
	{
		return CFTypeID.kPlistDictionary;
	}

	public void insert(CFBaseTypes key, CFBaseTypes value)
	{
		m_map.put(key, value);
	}

	public Map<CFBaseTypes, CFBaseTypes> getMapToIterate()
	{
		return m_map;
	}

	/**
	 * null when the key is absent.
	 */
	public CFBaseTypes getObjectForKey(String key)
	{
		return m_map.get(new CFStringBaseT(key));
	}

	/**
	 * null when the key is absent or holds no string.
	 */
	public String getStringForKey(String key)
	{
		final CFBaseTypes value = getObjectForKey(key);
		return value != null && value.getType() == CFTypeID.kPlistString ? value.string().nativeStr() : null;
	}

	/**
	 * Integer.MIN_VALUE when the key is absent or holds no number.
	 */
	public int getIntForKey(String key)
	{
		final CFBaseTypes value = getObjectForKey(key);
		return value != null && value.getType() == CFTypeID.kPlistNumber ? (int) value.number().getAsInt64() : Integer.MIN_VALUE;
	}

	/**
	 * The array under key, whether it is a plain array or an archived NSArray; null otherwise.
	 */
	public CFArray getArrayForKey(String key)
	{
		final CFBaseTypes value = getObjectForKey(key);
		if (value != null && value.getType() == CFTypeID.kPlistArray)
		{
			return value.CFarray();
		}
		if (value != null && value instanceof CFCustomClass)
		{
			final NSArray array = new NSArray();
			if (array.initWithCustomClass(value.customClass()))
			{
				return array.mArray;
			}
		}
		return null;
	}

	@Override
	public String toString()
	{
		return m_map.toString();
	}
}
