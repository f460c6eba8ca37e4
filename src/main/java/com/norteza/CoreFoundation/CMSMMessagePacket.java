/*
 * Models one message packet in a keyed archive. It carries a method name, a parameter object, a
 * result object, a type, a subtype, and two dates. A packet is either built by a constructor or
 * decoded from a CFCustomClass by initWithCustomClass. To send it, call createClassDescription and
 * then encodeWithCoder on a CKeyedArchiver. Type and subtype travel as int64 ordinals, and
 * messageTypeOf/messageSubtypeOf turn them back into constants. responceWithObject turns a Request
 * packet into a Response that carries the result.
 */
package com.norteza.CoreFoundation;

import com.norteza.util.Logger;

import java.io.IOException;
import java.io.OutputStream;

public class CMSMMessagePacket extends NSBaseClass {

	public CMSMMessagePacket()
	{
		className = "CMSMMessagePacket";
		m_type = MSMMessageType.MSMMessageTypeSend;
		m_subtype = MSMMessageSubtype.MSMMessageSubtypeNone;
		m_nameMethod = new CFStringBaseT();
		m_paramObject = CFNull.NULL();
		m_resultObject = CFNull.NULL();
		m_dateCreatePacket = new CNSDate();
		m_dateEndWaitRequest = new CNSDate();
	}

	/**
	 * Subtype starts as None, the result starts as CFNull, and both dates are new objects, as in
	 * the no-argument constructor.
	 */
	public CMSMMessagePacket(MSMMessageType type, CFStringBaseT methodName, CFBaseTypes obj)
	{
		className = "CMSMMessagePacket";
		m_type = type;
		m_subtype = MSMMessageSubtype.MSMMessageSubtypeNone;
		m_nameMethod = methodName;
		m_paramObject = obj;
		m_resultObject = CFNull.NULL();
		m_dateCreatePacket = new CNSDate();
		m_dateEndWaitRequest = new CNSDate();
	}

	public boolean initWithCustomClass(CFCustomClass pClass) 
	{
		boolean result = false;

		final String classname = getClassName();

		// Decodes only when pClass matches getClassName(), which is "MSMMessagePacket". The dates
		// are overwritten before the int checks, so a false return can still leave the dates, and
		// possibly the type, changed.
		if(pClass.IsTypeOf(classname))
		{
			final CFDictionary coder = pClass.getClassDictionary();

			m_dateCreatePacket.initWithCustomClass(coder.getObjectForKey("dateCreatePacket").customClass());
			m_dateEndWaitRequest.initWithCustomClass(coder.getObjectForKey("dateEndWaitRequest").customClass());

			int value = 0;
			Logger.d("CMSMMessagePacket:tmp value before call " +  value);
			value = coder.getIntForKey("type");
			// A return of Integer.MIN_VALUE is taken as "no value": decoding stops there and the
			// method returns false.
			if(value != Integer.MIN_VALUE)
			{
				Logger.d("CMSMMessagePacket:tmp value after call " +  value);
				// An ordinal outside 0..2 gives null here; for example, 3 leaves m_type null and
				// still continues.
				m_type = messageTypeOf(value);

				value = coder.getIntForKey("subtype");
				if(value != Integer.MIN_VALUE)
				{
					m_subtype = messageSubtypeOf(value);
					m_nameMethod = coder.getObjectForKey("nameMethod");

					m_paramObject = coder.getObjectForKey("paramObject");
					m_resultObject = coder.getObjectForKey("resultObject");
					result = true;
				}
			}
		}

		return result;
	}
	/**
	 * Only ordinal 0 maps to None; any other value returns null.
	 */
	private MSMMessageSubtype messageSubtypeOf(int i)
	{
		for(MSMMessageSubtype u : MSMMessageSubtype.values())
		{
			if(u.ordinal() == i)return u;
		}
		return null;
	}

	private MSMMessageType messageTypeOf(int i)
	{
		for(MSMMessageType u : MSMMessageType.values())
		{
			if(u.ordinal() == i)return u;
		}
		return null;
	}

	/**
	 * Only a Request can be answered: it stores obj, becomes a Response and resets the subtype. A
	 * Send or Response packet is left unchanged and the method returns false.
	 */
	boolean responceWithObject(CFBaseTypes obj) 
	{
		boolean result = true;

		if(m_type != MSMMessageType.MSMMessageTypeRequest)
		{
			result = false;
		}
		else
		{
			m_resultObject = obj;
			m_type = MSMMessageType.MSMMessageTypeResponse;
			m_subtype = MSMMessageSubtype.MSMMessageSubtypeNone;
		}

		return result;
	}

	public CFBaseTypes getParam()
	{
		return m_paramObject;
	}

	public String getMethodName()
	{
		// toString depends on this, so m_nameMethod must yield a string.
		return m_nameMethod.string().nativeStr();
	}

	public CFBaseTypes getResultObject()
	{
		return m_resultObject;
	}

	/**
	 * Gives the class chain as this class name followed by NSObject, under the name
	 * "MSMMessagePacket".
	 */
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
		coder.encodeObject(m_dateCreatePacket, oDateCreatePacket);
		coder.encodeObject(m_dateEndWaitRequest, oDateEndWaitRequest);

		// Written as int64 ordinals and read back by messageTypeOf/messageSubtypeOf. Reordering
		// the enum constants changes what the peer receives.
		coder.encodeInt64(m_type.ordinal(),"type");
		coder.encodeInt64(m_subtype.ordinal(),"subtype");

		coder.encodeObject(m_nameMethod, oNameMethod);

		// Both objects are flagged as references before they are encoded, and the flag stays set
		// on them afterwards.
		m_paramObject.setAsReference(true);
		m_resultObject.setAsReference(true);

		coder.encodeObject(m_paramObject, oParamObject);
		coder.encodeObject(m_resultObject, oResultObject);

	}

	MSMMessageType packetType() 
	{
		return m_type;
	}

	void setPacketType(MSMMessageType type) 
	{
		m_type = type;
	}

	/**
	 * Writes only a fixed tag and none of the fields. An IOException is logged and the same stream
	 * is still returned.
	 */
	@Override
	public OutputStream write(OutputStream out) 
	{
		try 
		{
			out.write(("<CMSMMessagePacket>").getBytes());
		} 
		catch (IOException e) 
		{
			Logger.e(this.getClass().getName(), e);
		}
		return out;
	}

	/**
	 * Ordinals 0, 1 and 2 are the values sent on the wire, so these constants must stay in this
	 * order.
	 */
	public static enum MSMMessageType
	{
		MSMMessageTypeSend,

		MSMMessageTypeRequest,

		// this packet is response to previous request packet.
		MSMMessageTypeResponse
	}

	public static enum MSMMessageSubtype
	{

		MSMMessageSubtypeNone;

		/**
		 * Same lookup as messageSubtypeOf: 0 gives None, anything else gives null.
		 */
		public static MSMMessageSubtype fromOrdinal(int i)
		{
			for(MSMMessageSubtype u : MSMMessageSubtype.values())
			{
				if(u.ordinal() == i)return u;
			}
			return null;
		}
	}

	private MSMMessageType m_type;
	private MSMMessageSubtype m_subtype;
	private CFBaseTypes m_nameMethod;
	private CFBaseTypes m_paramObject;
	private CFBaseTypes m_resultObject;

	private CNSDate m_dateCreatePacket;
	private CNSDate m_dateEndWaitRequest;

	@Override
	String className()
	{
		return "MSMMessagePacket";
	}
	String getClassName()
	{
		return "MSMMessagePacket";
	}
	/**
	 * The constructors set it to "CMSMMessagePacket", but the archive takes its class name from
	 * className()/getClassName().
	 */
	private final String className;

	/**
	 * encodeWithCoder uses these keys, and initWithCustomClass looks up the same names as plain
	 * strings.
	 */
	final private static CFStringBaseC oDateCreatePacket = new CFStringBaseC("dateCreatePacket");
	final private static CFStringBaseC oDateEndWaitRequest = new CFStringBaseC("dateEndWaitRequest");
	final private static CFStringBaseC oNameMethod = new CFStringBaseC("nameMethod");
	final private static CFStringBaseC oParamObject = new CFStringBaseC("paramObject");
	final private static CFStringBaseC oResultObject = new CFStringBaseC("resultObject");


	@Override
	public String toString()
	{
		return getMethodName();
	}
}
