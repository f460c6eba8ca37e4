package com.norteza.DataChannelManager;

public class ByteArrayUtilities 
{
	/** The little-endian 32-bit integer at offset in data. */
	public static int byteArrayToInt(byte[] data, int offset)
	{
		return data[offset] & 0xFF |
				(data[offset + 1] & 0xFF) << 8 |
				(data[offset + 2] & 0xFF) << 16 |
				(data[offset + 3] & 0xFF) << 24;
	}
}
