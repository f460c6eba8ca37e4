package com.norteza.CoreFoundation;

import java.util.ArrayList;
import java.util.List;

/**
 * An object read from a keyed archive: its class names ($classname first, then the rest of
 * $classes) and its fields with every UID already replaced by the object it names.
 */
public class CFCustomClass extends CFBaseTypes {

	private final List<String> m_classes = new ArrayList<String>();
	private final CFDictionary m_fields = new CFDictionary();

	public CFCustomClass(String className, List<String> classes)
	{
		m_classes.add(className);
		for (String name : classes)
		{
			if (!m_classes.contains(name)) m_classes.add(name);
		}
	}

	@Override
	public CFTypeID getType()
	{
		return CFTypeID.kClassType;
	}

	public String getClassName()
	{
		return m_classes.get(0);
	}

	List<String> getClasses()
	{
		return m_classes;
	}

	/**
	 * True when name is the class or one of its superclasses ($classes).
	 */
	public boolean IsTypeOf(String name)
	{
		return m_classes.contains(name);
	}

	public CFDictionary getClassDictionary()
	{
		return m_fields;
	}

	@Override
	public String toString()
	{
		return getClassName() + m_fields;
	}
}
