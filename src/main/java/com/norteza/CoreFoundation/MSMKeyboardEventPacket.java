/*
 * Archives a KeyboardEventStructure under the class name MSMKeyboardEvent. It writes the
 * structure's _value and the ordinal of its _specialValue as int64 fields. The class description
 * names MSMKeyboardEvent with NSObject as its parent. The code only encodes, and getParam always
 * returns null.
 */
package com.norteza.CoreFoundation;

import com.norteza.GlobalCommunicationStructures.KeyboardEventStructure;

public class MSMKeyboardEventPacket extends NSBaseClass {

	/**
	 * Leaves m_paramObject null, and encodeWithCoder reads its fields, so set a structure before
	 * encoding.
	 */
	public MSMKeyboardEventPacket() 
	{
		
	}

	KeyboardEventStructure m_paramObject;
	
	public MSMKeyboardEventPacket(KeyboardEventStructure keyboardEventStrucure)
	{
		m_paramObject = keyboardEventStrucure;
	}

	public CFBaseTypes getParam() 
	{
		return null;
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
		coder.encodeInt64(m_paramObject._value, "value");
		// The special value is sent as its enum ordinal, so reordering that enum changes the
		// number sent.
		coder.encodeInt64(m_paramObject._specialValue.ordinal(), "specialValue");
	}

	@Override
	String className() 
	{
		return "MSMKeyboardEvent";
	}
	String getClassName()
	{
		return "MSMKeyboardEvent";
	}	
	
}
