/*
 * Lists three numeric storage kinds: 64-bit integer, float and double.
 */
package com.norteza.CoreFoundation;

enum NumberType
{
	kNumberInt64,
	kNumberFloat,
	kNumberDouble
};
