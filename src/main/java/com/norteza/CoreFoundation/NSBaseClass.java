package com.norteza.CoreFoundation;

/**
 * Base of the classes that CKeyedArchiver archives: each writes its fields into the coder, names
 * its archived class and describes it ($classname, $classes).
 */
public abstract class NSBaseClass extends CFBaseTypes {

	@Override
	public CFTypeID getType()
	{
		return CFTypeID.kClassType;
	}

	abstract CFDictionary createClassDescription();

	abstract void encodeWithCoder(CKeyedArchiver coder);

	abstract String className();
}
