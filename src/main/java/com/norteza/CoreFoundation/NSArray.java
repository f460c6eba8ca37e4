/*
 * Reads an archived NSArray by taking its NS.objects entry as a CFArray. Unlike its neighbours, it
 * does not extend NSBaseClass and offers no encoding.
 */
package com.norteza.CoreFoundation;

import java.util.ArrayList;

public class NSArray {

	public NSArray() {
	}

	public boolean initWithCustomClass(CFCustomClass pClass)
	{
		boolean result = false;


		if(!pClass.IsTypeOf(getClassName()))
		{
			result = false;
		}
		else
		{
			// Throws ClassCastException if NS.objects is not a CFArray. Before a successful init,
			// mArray is null and nativeArray cannot be used.
			mArray = (CFArray)pClass.getClassDictionary().getObjectForKey(objects);

			result = true;
		}
		return result;

	}

	CFArray mArray;

	public ArrayList<CFBaseTypes> nativeArray()
	{
		return mArray.nativeArray();
	}


	final public static String objects = "NS.objects";

	String className() 
	{
		return "NSArray";
	}

	String getClassName()
	{
		return "NSArray";
	}
}
