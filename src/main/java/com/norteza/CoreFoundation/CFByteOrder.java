package com.norteza.CoreFoundation;

/**
 * Byte order helpers. Java reads and writes numbers big-endian, the order of a binary plist, so
 * the host here is big-endian and the host/big swaps leave values as they are.
 */
class CFByteOrder {

	static long CFSwapInt64HostToBig(long value)
	{
		return value;
	}

	static long CFSwapInt64BigToHost(long value)
	{
		return value;
	}

	/** unsigned 16-bit big-endian value of data[0..1] */
	static int arrToShort(byte[] data)
	{
		return ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
	}

	/** 32-bit big-endian value of data[0..3] */
	static int arrToInt(byte[] data)
	{
		return ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
	}

	/** 64-bit big-endian value of data[offset..offset+7] */
	static long arrToLong(byte[] data, int offset)
	{
		long res = 0;
		for (int i = 0; i < 8; i++)
		{
			res = (res << 8) | (data[offset + i] & 0xFF);
		}
		return res;
	}

	static long arrToLong(byte[] data)
	{
		return arrToLong(data, 0);
	}

	static float byteArrayToFloat(byte[] data)
	{
		return Float.intBitsToFloat(arrToInt(data));
	}

	static double arr2double(byte[] data, int offset)
	{
		return Double.longBitsToDouble(arrToLong(data, offset));
	}
}
