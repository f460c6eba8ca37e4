/*
 * Names the byte orders: unknown, little-endian and big-endian.
 */
package com.norteza.CoreFoundation;

enum __CFByteOrder
{
	CFByteOrderUnknown,
	CFByteOrderLittleEndian,
	CFByteOrderBigEndian
};
