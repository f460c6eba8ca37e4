/*
 * Holds one archived date as a double: a new object takes the current time from CFDate,
 * initWithCustomClass replaces it with the NS.time number of a decoded object of the same class
 * name, and encodeWithCoder writes it back under that key.
 */
package com.norteza.CoreFoundation;

/**
 * Archived as NSDate: one double, NS.time, in seconds since 2001-01-01 (CFDate). A new CNSDate holds
 * the current time.
 */
public class CNSDate extends NSBaseClass {

	private double m_time;

	public CNSDate()
	{
		m_time = CFDate.now().getDouble();
	}

	public CFDate getDate()
	{
		return new CFDate(m_time);
	}

	public boolean initWithCustomClass(CFCustomClass pClass)
	{
		boolean result = false;

		// An object of another class leaves m_time unchanged and gives false.
		if(pClass.IsTypeOf(getClassName()))
		{
			final CFBaseTypes time = pClass.getClassDictionary().getObjectForKey(NSTime);
			// A missing NS.time or a value that is not a number also gives false and keeps the
			// earlier time.
			if(time != null && time.getType() == CFBaseTypes.CFTypeID.kPlistNumber)
			{
				m_time = time.number().getAsDouble();
				result = true;
			}
		}
		return result;
	}

	@Override
	void encodeWithCoder(CKeyedArchiver coder)
	{
		coder.encodeDouble(m_time, NSTime);
	}

	@Override
	CFDictionary createClassDescription()
	{
		final CFDictionary classDict = new CFDictionary();

		final CFArray pClasses = new CFArray();

		pClasses.push(new CFStringBaseT(getClassName()));
		// The class chain lists this class, then NSObject.
		pClasses.push(CKeyedArchiver.oNSObject);

		classDict.insert(CKeyedArchiver.oClassname,new CFStringBaseT(getClassName()));
		classDict.insert(CKeyedArchiver.oClasses, pClasses);

		return classDict;
	}

	final public static String NSTime = "NS.time";

	@Override
	String className()
	{
		return "NSDate";
	}

	String getClassName()
	{
		return "NSDate";
	}

	@Override
	public String toString()
	{
		return String.valueOf(m_time);
	}
}
