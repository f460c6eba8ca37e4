/*
 * Holds a CFBaseTypes value used as both input and output, plus a boolean result.
 */
package com.norteza.CoreFoundation;

class DecodeToClassReturns
{
	CFBaseTypes inOut;
	boolean result;
}
