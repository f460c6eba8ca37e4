/*
 * Keeps every number as both a long and a double, so each getter works whatever was stored; the
 * constructor chosen sets NumberType, which picks the toString form.
 */
package com.norteza.CoreFoundation;

/**
 * A number kept as a 64-bit integer, a float or a double (NumberType).
 */
public class CFNumber extends CFBaseTypes {

	private final NumberType m_numberType;
	private final long m_long;
	private final double m_double;

	public CFNumber(long value)
	{
		m_numberType = NumberType.kNumberInt64;
		m_long = value;
		// Longs beyond 2^53 lose precision in the double copy, so getAsDouble can differ from
		// getAsInt64.
		m_double = value;
	}

	public CFNumber(float value)
	{
		m_numberType = NumberType.kNumberFloat;
		// The cast truncates toward zero: 2.9f gives getAsInt64 2, -2.9f gives -2, and NaN gives
		// 0.
		m_long = (long) value;
		m_double = value;
	}

	public CFNumber(double value)
	{
		m_numberType = NumberType.kNumberDouble;
		m_long = (long) value;
		m_double = value;
	}

	@Override
	public CFTypeID getType()
	{
		return CFTypeID.kPlistNumber;
	}

	NumberType getNumberType()
	{
		return m_numberType;
	}

	public long getAsInt64()
	{
		return m_long;
	}

	public float getAsFloat()
	{
		return (float) m_double;
	}

	public double getAsDouble()
	{
		return m_double;
	}

	@Override
	public String toString()
	{
		return m_numberType == NumberType.kNumberInt64 ? String.valueOf(m_long) : String.valueOf(m_double);
	}
}
