/*
 * Bundles what an integer read returns: value, buffer, offset advance and success flag.
 */
package com.norteza.CoreFoundation;

class ReadIntReturns
{
	long retVal;
	byte[] ptr;
	int offsetIncrement;
	boolean result;
};
