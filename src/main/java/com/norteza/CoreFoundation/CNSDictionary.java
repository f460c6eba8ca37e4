/*
 * Stores a CFDictionary as an NSDictionary in the keyed archive format, where keys and values
 * travel as two parallel arrays, NS.keys and NS.objects. initWithCustomClass zips the two arrays
 * back into m_dict pair by pair. encodeWithCoder splits the map into the two arrays in the map's
 * iteration order, so index i of both arrays forms one pair.
 */
package com.norteza.CoreFoundation;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

public class CNSDictionary extends NSBaseClass {
	
	public CNSDictionary() {
	}
	
	CFDictionary m_dict = new CFDictionary();
		
	public CFDictionary getDict()
	{
		return m_dict;
	}

	public boolean initWithCustomClass(CFCustomClass pClass)
	{
		boolean result = false;
		
		if(pClass.IsTypeOf(getClassName()))
		{
			final CFDictionary fields = pClass.getClassDictionary();
			
			final CFBaseTypes pKeys = fields.getObjectForKey(keys);
			final CFBaseTypes pObjs = fields.getObjectForKey(objects);
			
			// Both entries must be arrays of equal length; with 3 keys and 2 objects it returns
			// false and adds nothing. Entries already in m_dict are kept, so decoding into a used
			// instance merges the two.
			if(pKeys.getType() == CFBaseTypes.CFTypeID.kPlistArray && pObjs.getType() == CFBaseTypes.CFTypeID.kPlistArray && pKeys.CFarray().size() == pObjs.CFarray().size())
			{
				final Iterator<CFBaseTypes> itKeys = pKeys.CFarray().getIterator();
				final Iterator<CFBaseTypes> itObjs = pObjs.CFarray().getIterator();
				
				while(itKeys.hasNext())
				{
					m_dict.insert(itKeys.next(), itObjs.next());
				}
				
				result = true;
			}
		}

		return result;
	}
	
	public void add(CFBaseTypes key, CFBaseTypes value)
	{
		m_dict.insert(key, value);
	}
	
	@Override
	public OutputStream write(OutputStream out) 
	{
		return m_dict.write(out);
	}

	@Override
	void encodeWithCoder(CKeyedArchiver coder)
	{
		final CFArray pKeys = new CFArray();
		final CFArray pObjs = new CFArray();
		
		// Keys and values are pushed in the same loop so their positions stay aligned; an empty
		// dictionary gives two empty arrays.
		final Map<CFBaseTypes, CFBaseTypes> map = m_dict.getMapToIterate();
		
		for(Map.Entry<CFBaseTypes, CFBaseTypes> entry : map.entrySet())
		{
			final CFBaseTypes key = entry.getKey();
			final CFBaseTypes value = entry.getValue();
			
			pKeys.push(key);
			pObjs.push(value);
		}
		
		coder.encodeObject(pKeys, oKeys);
		coder.encodeObject(pObjs, oObjects);
	}
	
	@Override
	CFDictionary createClassDescription() 
	{
		final CFDictionary classDict = new CFDictionary();
		
		final CFArray pClasses = new CFArray();
		
		pClasses.push(new CFStringBaseT(getClassName()));
		pClasses.push(CKeyedArchiver.oNSObject);
		
		classDict.insert(CKeyedArchiver.oClassname,new CFStringBaseT(getClassName()));
		classDict.insert(CKeyedArchiver.oClasses, pClasses);
		
		return classDict;
	}
	
	
	/**
	 * These public String names match the CFStringBaseC keys oKeys/oObjects that encodeWithCoder
	 * uses.
	 */
	final public static String keys = "NS.keys";
	final public static String objects = "NS.objects";

	@Override
	String className() 
	{
		return "NSDictionary";
	}
	
	String getClassName()
	{
		return "NSDictionary";
	}
	
	@Override
	public String toString()
	{
		return m_dict.toString();
	}
	
	final private static CFStringBaseC oKeys = new CFStringBaseC("NS.keys");
	final private static CFStringBaseC oObjects = new CFStringBaseC("NS.objects");
}
