package com.norteza.CoreFoundation;

/**
 * The 32 bytes that end a binary plist: 5 unused bytes, the sort version, the sizes of an
 * offset-table entry and of an object reference, then three big-endian 64-bit values: the number
 * of objects, the index of the top object and where the offset table starts.
 */
class CFBinaryPlistTrailer {

	static final int SIZE = 32;

	byte _sortVersion;
	byte _offsetIntSize;
	byte _objectRefSize;
	long _numObjects;
	long _topObject;
	long _offsetTableOffset;

	byte[] toBytes()
	{
		final byte[] bytes = new byte[SIZE];
		bytes[5] = _sortVersion;
		bytes[6] = _offsetIntSize;
		bytes[7] = _objectRefSize;
		System.arraycopy(BinaryPList.getByteArrayFrmLong(_numObjects), 0, bytes, 8, 8);
		System.arraycopy(BinaryPList.getByteArrayFrmLong(_topObject), 0, bytes, 16, 8);
		System.arraycopy(BinaryPList.getByteArrayFrmLong(_offsetTableOffset), 0, bytes, 24, 8);
		return bytes;
	}

	void toTrail(byte[] bytes)
	{
		_sortVersion = bytes[5];
		_offsetIntSize = bytes[6];
		_objectRefSize = bytes[7];
		_numObjects = CFByteOrder.arrToLong(bytes, 8);
		_topObject = CFByteOrder.arrToLong(bytes, 16);
		_offsetTableOffset = CFByteOrder.arrToLong(bytes, 24);
	}
}
