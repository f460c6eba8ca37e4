/*
 * Holds a plist value together with a success flag, so one method can return both.
 */
package com.norteza.CoreFoundation;

class CreateObjectReturnInfo 
{
	CFBaseTypes plist;
	boolean result;
};
