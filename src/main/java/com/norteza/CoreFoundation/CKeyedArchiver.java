package com.norteza.CoreFoundation;

import com.norteza.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keyed archives in the NSKeyedArchiver layout, written and read as binary plists:
 * {"$archiver": "NSKeyedArchiver", "$version": 100000, "$top": {"root": UID}, "$objects": [...]}.
 * "$objects" starts with "$null" (UID 0 is null). An object is a dictionary of its fields plus
 * "$class", the UID of {"$classname", "$classes"}. Strings, numbers, data and dates given to
 * encodeObject go into "$objects" and are written as UIDs; an array not flagged with
 * setAsReference is written in place with its elements as UIDs (as NS.keys / NS.objects); a
 * flagged array, a dictionary and a set become NSArray, NSDictionary and NSSet objects.
 */
public class CKeyedArchiver {

	static final CFStringBaseC oNSObject = new CFStringBaseC("NSObject");
	static final CFStringBaseC oClassname = new CFStringBaseC("$classname");
	static final CFStringBaseC oClasses = new CFStringBaseC("$classes");
	static final CFStringBaseC oClass = new CFStringBaseC("$class");

	static final String kArchiver = "$archiver";
	static final String kVersion = "$version";
	static final String kTop = "$top";
	static final String kObjects = "$objects";
	static final String kRoot = "root";
	static final String kNull = "$null";

	private final CFArray m_objects;
	// archiving: each object archived once, by identity; each class described once
	private final IdentityHashMap<CFBaseTypes, CFKeyedArchiverUID> m_uids = new IdentityHashMap<CFBaseTypes, CFKeyedArchiverUID>();
	private final HashMap<String, CFKeyedArchiverUID> m_classUIDs = new HashMap<String, CFKeyedArchiverUID>();
	// the fields of the object being archived: where encodeObject and encodeInt64 write
	private CFDictionary m_current;
	// unarchiving: objects already resolved, by index in "$objects"
	private final HashMap<Integer, CFBaseTypes> m_resolved = new HashMap<Integer, CFBaseTypes>();

	private CKeyedArchiver(CFArray objects)
	{
		m_objects = objects;
	}

	/**
	 * The binary plist bytes of the keyed archive whose root object is root.
	 */
	public static byte[] archive(NSBaseClass root)
	{
		final CKeyedArchiver coder = new CKeyedArchiver(new CFArray());
		coder.m_objects.push(new CFStringBaseT(kNull));

		final CFDictionary top = new CFDictionary();
		top.insert(new CFStringBaseT(kRoot), coder.reference(root));

		final CFDictionary archive = new CFDictionary();
		archive.insert(new CFStringBaseT(kArchiver), new CFStringBaseT("NSKeyedArchiver"));
		archive.insert(new CFStringBaseT(kVersion), new CFNumber(100000L));
		archive.insert(new CFStringBaseT(kTop), top);
		archive.insert(new CFStringBaseT(kObjects), coder.m_objects);

		return BinaryPList.__CFBinaryPlistWrite(archive);
	}

	/**
	 * Reads the keyed archive in data[offset, offset + length) and returns its root object with
	 * every UID replaced by the object it names: an archived object becomes a CFCustomClass
	 * (kClassType) for the initWithCustomClass methods, UID 0 becomes CFNull. Returns null when
	 * the bytes are no binary plist or no keyed archive.
	 */
	public static CFBaseTypes unarchive(byte[] data, int offset, int length)
	{
		try
		{
			final byte[] bytes = Arrays.copyOfRange(data, offset, offset + length);
			final CFStringBaseT error = new CFStringBaseT();
			final CFBaseTypes plist = BinaryPList.__CFTryParseBinaryPlist(bytes, length, error);
			if (plist == null)
			{
				Logger.e("CKeyedArchiver: no binary plist: " + error);
				return null;
			}
			final boolean isDict = plist.getType() == CFBaseTypes.CFTypeID.kPlistDictionary;
			final CFBaseTypes objects = isDict ? ((CFDictionary) plist).getObjectForKey(kObjects) : null;
			final CFBaseTypes top = isDict ? ((CFDictionary) plist).getObjectForKey(kTop) : null;
			final CFBaseTypes root = top != null && top.getType() == CFBaseTypes.CFTypeID.kPlistDictionary ? ((CFDictionary) top).getObjectForKey(kRoot) : null;
			if (objects == null || objects.getType() != CFBaseTypes.CFTypeID.kPlistArray || root == null || root.getType() != CFBaseTypes.CFTypeID.kPlistUID)
			{
				Logger.e("CKeyedArchiver: no keyed archive");
				return null;
			}
			return new CKeyedArchiver(objects.CFarray()).resolve(root);
		}
		catch (RuntimeException e)
		{
			Logger.e("CKeyedArchiver: corrupt archive", e);
			return null;
		}
	}

	public void encodeObject(CFBaseTypes obj, String key)
	{
		encodeObject(obj, new CFStringBaseT(key));
	}

	public void encodeObject(CFBaseTypes obj, CFStringBaseT key)
	{
		m_current.insert(key, objectValue(obj));
	}

	public void encodeInt64(long value, String key)
	{
		m_current.insert(new CFStringBaseT(key), new CFNumber(value));
	}

	public void encodeFloat(float value, String key)
	{
		m_current.insert(new CFStringBaseT(key), new CFNumber(value));
	}

	public void encodeDouble(double value, String key)
	{
		m_current.insert(new CFStringBaseT(key), new CFNumber(value));
	}

	private CFBaseTypes objectValue(CFBaseTypes obj)
	{
		if (obj != null && obj.getType() == CFBaseTypes.CFTypeID.kPlistArray && !obj.isReference())
		{
			final CFArray refs = new CFArray(obj.CFarray().size());
			final Iterator<CFBaseTypes> itr = obj.CFarray().getIterator();
			while (itr.hasNext())
			{
				refs.push(reference(itr.next()));
			}
			return refs;
		}
		return reference(obj);
	}

	private CFKeyedArchiverUID reference(CFBaseTypes obj)
	{
		if (obj == null || obj.getType() == CFBaseTypes.CFTypeID.kPlistNull)
		{
			return new CFKeyedArchiverUID(0);
		}
		CFKeyedArchiverUID uid = m_uids.get(obj);
		if (uid != null)
		{
			return uid;
		}
		uid = new CFKeyedArchiverUID(m_objects.size());
		m_uids.put(obj, uid);

		NSBaseClass nsObject = null;
		switch (obj.getType())
		{
		case kClassType:
			if (obj instanceof NSBaseClass) nsObject = (NSBaseClass) obj;
			break;
		case kPlistDictionary:
			final CNSDictionary dict = new CNSDictionary();
			dict.m_dict = (CFDictionary) obj;
			nsObject = dict;
			break;
		case kPlistSet:
			final CNSSet set = new CNSSet();
			set.m_set = (CFSet) obj;
			nsObject = set;
			break;
		case kPlistArray:
			break;
		default:
			m_objects.push(obj);
			return uid;
		}

		final CFDictionary fields = new CFDictionary();
		m_objects.push(fields);
		final CFDictionary outer = m_current;
		m_current = fields;
		final CFDictionary description;
		if (nsObject != null)
		{
			nsObject.encodeWithCoder(this);
			description = nsObject.createClassDescription();
		}
		else if (obj.getType() == CFBaseTypes.CFTypeID.kPlistArray)
		{
			final CFArray array = new CFArray();
			array.nativeArray().addAll(obj.CFarray().nativeArray());
			encodeObject(array, NSArray.objects);
			description = describe(Arrays.asList("NSArray", oNSObject.nativeStr()));
		}
		else
		{
			// an object read from an archive: numbers and booleans stay in place, as read
			for (Map.Entry<CFBaseTypes, CFBaseTypes> entry : obj.customClass().getClassDictionary().getMapToIterate().entrySet())
			{
				final CFBaseTypes value = entry.getValue();
				final boolean inPlace = value != null && (value.getType() == CFBaseTypes.CFTypeID.kPlistNumber || value.getType() == CFBaseTypes.CFTypeID.kPlistBool);
				fields.insert(entry.getKey(), inPlace ? value : objectValue(value));
			}
			description = describe(obj.customClass().getClasses());
		}
		m_current = outer;
		fields.insert(oClass, classReference(description));
		return uid;
	}

	private static CFDictionary describe(List<String> classes)
	{
		final CFDictionary classDict = new CFDictionary();
		final CFArray pClasses = new CFArray();
		for (String name : classes)
		{
			pClasses.push(new CFStringBaseT(name));
		}
		classDict.insert(oClassname, new CFStringBaseT(classes.get(0)));
		classDict.insert(oClasses, pClasses);
		return classDict;
	}

	private CFKeyedArchiverUID classReference(CFDictionary description)
	{
		final String name = description.getStringForKey(oClassname.nativeStr());
		CFKeyedArchiverUID uid = m_classUIDs.get(name);
		if (uid == null)
		{
			uid = new CFKeyedArchiverUID(m_objects.size());
			m_objects.push(description);
			m_classUIDs.put(name, uid);
		}
		return uid;
	}

	private CFBaseTypes resolve(CFBaseTypes value)
	{
		if (value == null)
		{
			return null;
		}
		switch (value.getType())
		{
		case kPlistUID:
			return resolveObject(value.UID().getValue());
		case kPlistArray:
		{
			final CFArray array = new CFArray(value.CFarray().size());
			final Iterator<CFBaseTypes> itr = value.CFarray().getIterator();
			while (itr.hasNext())
			{
				array.push(resolve(itr.next()));
			}
			return array;
		}
		case kPlistSet:
		{
			final CFSet set = new CFSet();
			final Iterator<CFBaseTypes> itr = value.set().getIterator();
			while (itr.hasNext())
			{
				set.add(resolve(itr.next()));
			}
			return set;
		}
		case kPlistDictionary:
		{
			final CFDictionary dict = new CFDictionary();
			for (Map.Entry<CFBaseTypes, CFBaseTypes> entry : value.getDictMap().entrySet())
			{
				dict.insert(entry.getKey(), resolve(entry.getValue()));
			}
			return dict;
		}
		default:
			return value;
		}
	}

	private CFBaseTypes resolveObject(int index)
	{
		if (index == 0)
		{
			return CFNull.NULL();
		}
		CFBaseTypes obj = m_resolved.get(index);
		if (obj != null)
		{
			return obj;
		}
		final CFBaseTypes raw = m_objects.at(index);
		final CFBaseTypes classUID = raw != null && raw.getType() == CFBaseTypes.CFTypeID.kPlistDictionary ? ((CFDictionary) raw).getObjectForKey(oClass.nativeStr()) : null;
		if (classUID == null)
		{
			obj = resolve(raw);
			m_resolved.put(index, obj);
			return obj;
		}

		final CFDictionary description = (CFDictionary) m_objects.at(classUID.UID().getValue());
		final List<String> classes = new ArrayList<String>();
		final CFArray names = description.getArrayForKey(oClasses.nativeStr());
		for (int i = 0; names != null && i < names.size(); i++)
		{
			classes.add(names.at(i).string().nativeStr());
		}
		final CFCustomClass custom = new CFCustomClass(description.getStringForKey(oClassname.nativeStr()), classes);
		// known before its fields are resolved, so a field may refer back to it
		m_resolved.put(index, custom);
		for (Map.Entry<CFBaseTypes, CFBaseTypes> entry : raw.getDictMap().entrySet())
		{
			if (!oClass.equals(entry.getKey()))
			{
				custom.getClassDictionary().insert(entry.getKey(), resolve(entry.getValue()));
			}
		}
		return custom;
	}
}
