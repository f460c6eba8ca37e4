package com.norteza.CoreFoundation;

import java.util.Arrays;

/**
 * Binary data (NSData), kept as bytes.
 */
public class CFData extends CFBaseTypes {

	private byte[] m_bytes;

	public CFData(byte[] bytes)
	{
		m_bytes = bytes.clone();
	}

	/**
	 * Takes the low byte of the first length chars; the reader then sets the exact bytes
	 * with setBData.
	 */
	public CFData(String data, int length)
	{
		m_bytes = new byte[length];
		for (int i = 0; i < length && i < data.length(); i++)
		{
			m_bytes[i] = (byte) data.charAt(i);
		}
	}

	void setBData(byte[] bytes, int length)
	{
		m_bytes = Arrays.copyOf(bytes, length);
	}

	@Override
	public CFTypeID getType()
	{
		return CFTypeID.kPlistData;
	}

	public int getLength()
	{
		return m_bytes.length;
	}

	public byte[] getBytes()
	{
		return m_bytes;
	}

	@Override
	public String toString()
	{
		return "<" + m_bytes.length + " bytes>";
	}
}
