package com.norteza.CoreFoundation;

import java.nio.charset.Charset;
import java.util.Objects;

/**
 * A string value. Encoding 1536 is ASCII, 256 is UTF-16 (big-endian in a binary plist); text made
 * from a Java String is ASCII when every char is below 0x80. Equal text makes an equal key. A null
 * text is written as an empty string.
 */
public class CFStringBaseT extends CFBaseTypes {

	static final int kEncodingASCII = 1536;
	static final int kEncodingUnicode = 256;

	String m_str;
	private int m_encoding;

	public CFStringBaseT()
	{
		this("");
	}

	public CFStringBaseT(String str)
	{
		m_str = str;
		m_encoding = kEncodingASCII;
		for (int i = 0; str != null && i < str.length(); i++)
		{
			if (str.charAt(i) >= 0x80)
			{
				m_encoding = kEncodingUnicode;
				break;
			}
		}
	}

	/**
	 * Takes the first cnt chars of str (the reader passes all the bytes that follow the marker).
	 */
	public CFStringBaseT(String str, int cnt, int encoding)
	{
		m_str = str.substring(0, Math.min(cnt, str.length()));
		m_encoding = encoding;
	}

	@Override
	public CFTypeID getType()
	{
		return CFTypeID.kPlistString;
	}

	public String nativeStr()
	{
		return m_str;
	}

	public int getEncoding()
	{
		return m_encoding;
	}

	/**
	 * The text in its encoding: one byte a char for ASCII, two (big-endian) for UTF-16.
	 */
	public byte[] getBytes()
	{
		return m_str.getBytes(Charset.forName(m_encoding == kEncodingASCII ? "US-ASCII" : "UTF-16BE"));
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof CFStringBaseT && Objects.equals(m_str, ((CFStringBaseT) o).m_str);
	}

	@Override
	public int hashCode()
	{
		return m_str == null ? 0 : m_str.hashCode();
	}

	@Override
	public String toString()
	{
		return String.valueOf(m_str);
	}
}
