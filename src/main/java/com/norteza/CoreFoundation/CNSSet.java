/*
 * Stores a CFSet as an NSSet in the keyed archive format, as a single NS.objects array. Decoding
 * adds every element of that array to m_set. Encoding copies the set's iteration order into a new
 * array.
 */
package com.norteza.CoreFoundation;

import java.io.OutputStream;
import java.util.Iterator;

public class CNSSet extends NSBaseClass {
	
	public CNSSet() {
	}
	
	CFSet m_set = new CFSet();
		
	public CFSet getSet()
	{
		return m_set;
	}

	public boolean initWithCustomClass(CFCustomClass pClass)
	{
		boolean result = false;
		
		if(pClass.IsTypeOf(getClassName()))
		{
			final CFDictionary fields = pClass.getClassDictionary();
			final CFBaseTypes pObjs = fields.getObjectForKey(objects);
			
			// A set is archived as its NS.objects array alone, as encodeWithCoder writes it.
			if(pObjs.getType() == CFBaseTypes.CFTypeID.kPlistArray)
			{
				
				// Elements are added on top of whatever m_set already holds. If NS.objects is not
				// an array, the method returns false and adds nothing.
				final Iterator<CFBaseTypes> itObjs = pObjs.CFarray().getIterator();
				
				while(itObjs.hasNext())
				{
					m_set.add(itObjs.next());
				}
				
				result = true;
			}
		}

		return result;
	}
	
	@Override
	public OutputStream write(OutputStream out) 
	{
		return m_set.write(out);
	}

	@Override
	void encodeWithCoder(CKeyedArchiver coder)
	{
		final CFArray objArray = new CFArray();
		
		
		final Iterator<CFBaseTypes> itr = m_set.getIterator();
		
		while(itr.hasNext())
		{
			objArray.push(itr.next());
		}
		
		// Encodes under the plain String key objects, not a CFStringBaseC constant as
		// CNSDictionary does.
		coder.encodeObject(objArray, objects);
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
	
	final public static String keys = "NS.keys";
	final public static String objects = "NS.objects";
	@Override
	String className() 
	{
		return "NSSet";
	}
	
	String getClassName()
	{
		return "NSSet";
	}
}
