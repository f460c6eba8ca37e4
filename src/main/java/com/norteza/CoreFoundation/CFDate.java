package com.norteza.CoreFoundation;

/**
 * A date: seconds since 2001-01-01 00:00:00 UTC (the reference date of NSDate).
 */
public class CFDate extends CFBaseTypes {

	/** seconds from 1970-01-01 to 2001-01-01 */
	static final double kAbsoluteTimeIntervalSince1970 = 978307200.0;

	private final double m_time;

	public CFDate(double absoluteTime)
	{
		m_time = absoluteTime;
	}

	public static CFDate now()
	{
		return new CFDate(System.currentTimeMillis() / 1000.0 - kAbsoluteTimeIntervalSince1970);
	}

	@Override
	public CFTypeID getType()
	{
		return CFTypeID.kPlistDate;
	}

	public double getDouble()
	{
		return m_time;
	}

	@Override
	public String toString()
	{
		return String.valueOf(m_time);
	}
}
