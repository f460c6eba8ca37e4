/*
 * Archives an MSMTouchEvent under the class name MSMTouchEvent. Type and subtype are written as
 * int64 ordinals, the touch phase only when it is set, and the two touch collections as objects.
 * The code only encodes, so the event passed to the constructor must be non-null before
 * encodeWithCoder runs.
 */
package com.norteza.CoreFoundation;

import com.norteza.GlobalCommunicationStructures.MSMTouchEvent;

public class MSMTouchEventPacket extends NSBaseClass {


	MSMTouchEvent m_paramObject;

	public MSMTouchEventPacket(MSMTouchEvent touchEvent)
	{
		m_paramObject = touchEvent;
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
	
	@Override
	void encodeWithCoder(CKeyedArchiver coder) 
	{
		coder.encodeInt64(m_paramObject._type.ordinal(), "_type");
		coder.encodeInt64(m_paramObject._subtype.ordinal(), "_subtype");
		// When the phase is null, the _touchPhase key is left out entirely rather than written
		// with a default.
		if(m_paramObject._touchPhase != null)
		{
			coder.encodeInt64(m_paramObject._touchPhase.ordinal(), "_touchPhase");
		}
		// Both collections are handed to encodeObject with plain String keys.
		coder.encodeObject(m_paramObject._allTouches, "_allTouches");
		coder.encodeObject(m_paramObject._touchesDuringEvent, "_touchesDuringEvent");
	}
	@Override
	String className() 
	{
		return "MSMTouchEvent";
	}
	String getClassName()
	{
		return "MSMTouchEvent";
	}	

}
