package com.norteza.CoreFoundation;

import java.io.ByteArrayOutputStream;

/**
 * Growing byte buffer the binary plist writer appends to; numbers are written big-endian.
 */
class CFBinaryPlistWriteBuffer {

	/** non-zero after a failed write; a ByteArrayOutputStream never fails, so it stays 0 */
	int error = 0;

	private final ByteArrayOutputStream m_out = new ByteArrayOutputStream();

	void putByte(byte value)
	{
		m_out.write(value);
	}

	void putShort(short value)
	{
		putArray(BinaryPList.getByteArrayFrmShort(value), 2);
	}

	void putInt(int value)
	{
		putArray(BinaryPList.getByteArrayFrmInt(value), 4);
	}

	void putLong(long value)
	{
		putArray(BinaryPList.getByteArrayFrmLong(value), 8);
	}

	void putArray(byte[] bytes, int count)
	{
		putArray(bytes, 0, count);
	}

	void putArray(byte[] bytes, int offset, int count)
	{
		m_out.write(bytes, offset, count);
	}

	long getPosition()
	{
		return m_out.size();
	}

	byte[] getByteArray()
	{
		return m_out.toByteArray();
	}
}
