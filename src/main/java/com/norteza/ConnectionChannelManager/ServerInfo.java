package com.norteza.ConnectionChannelManager;

import com.norteza.CoreFoundation.CFBaseTypes;
import com.norteza.CoreFoundation.CFDictionary;
import com.norteza.CoreFoundation.CNSDictionary;
import com.norteza.util.Logger;

import java.util.ArrayList;

public class ServerInfo {

	/**
	 * Constants are matched by ordinal to the integer under MSMHostTypeCaptureKey, so reordering
	 * or inserting entries changes how received values map.
	 */
	public enum HostType
	{
	    MSMNoneCapture,          /**< no capture at all, for proxy or didn't provide any data (use for sTerminal) */
	    MSMWindowCapture,        /**< the capture is a window instnace */
	    MSMScreenCapture,        /**< the capture from physical screen display */
	    MSMVirtualScreenCapture, /**< the capture from virtual screen */
	    MSMVirtualMirrorCapture, /**< the capture from virtual screen which the pixmap match virtual screen */
	    MSMMainScreenMirrorCapture,   /**< the capture from physical screen and the pixmap match physical screen */
	    MSMScreenMirrorCapture   /**< the capture from physical screen, such as Mac's multiple monitors mirror mode */
	};

	static final String serverInfo 		   	  = "serverInfo";
	static final String userName	 		   = "userName";
	static final String hostName 		   	  = "hostName";
	static final String operationSystem 	   = "operationSystem";
	static final String operationSystemName   = "operationSystemName";
	static final String operationSystemVersion= "operationSystemVersion";
	static final String physicalMemory       = "physicalMemory";
	static final String processorCount 		  = "processorCount";
	static final String activeProcessorCount  = "activeProcessorCount";
	static final String addresses 			  = "addresses";
	static final String serverVersion 		  = "serverVersion";
	static final String hostTypeKey 		  = "MSMHostTypeCaptureKey";
	static final String hostDataProtocolVersion = "hostDataProtocolVersionKey";
	
	public String userName() { return m_userName; }
	public String hostName() { return m_hostName; }
	public String OSName() { return m_operatingSystemName; }
	public String OSVersion() { return m_operatingSystemVersion; }
	public String serverVersion() { return m_serverVersion; }
	public String hostDataProtocol() { return m_hostDataProtocolVersion; }
	public HostType getHostType() { return m_hostType; }
	public int hostDataProtocolInt(){ return m_hostDataProtocolVersionInt; }

	/**
	 * Fills the fields from a class-typed object that wraps a dictionary. Returns false only when
	 * the type is not kClassType, and then no field is changed.
	 */
	public boolean initWithObject(CFBaseTypes obj)
	{
		if (obj.getType() != CFBaseTypes.CFTypeID.kClassType)
		   return false;
		
			CNSDictionary nsDict = new CNSDictionary();
			nsDict.initWithCustomClass(obj.customClass());
			
			CFDictionary dict = nsDict.getDict();  
			  
			m_userName   = dict.getStringForKey(userName);
			m_hostName = dict.getStringForKey(hostName);
			m_operatingSystem = dict.getIntForKey(operationSystem);
			m_operatingSystemName = dict.getStringForKey(operationSystemName);
			m_operatingSystemVersion = dict.getStringForKey(operationSystemVersion);
			m_physicalMemory = dict.getIntForKey(physicalMemory);
			m_processorCount = dict.getIntForKey(processorCount);
			m_activeProcessorCount = dict.getIntForKey(activeProcessorCount);
			m_serverVersion = dict.getStringForKey(serverVersion);
			m_hostDataProtocolVersion = dict.getStringForKey(hostDataProtocolVersion);
			
            // if no version specified. treat it as old host.
			if(m_hostDataProtocolVersion==null || m_hostDataProtocolVersion.equals("")) {
		        // A host that sends no protocol version, or an empty one, counts as version 1.
		        m_hostDataProtocolVersionInt = 1;
			} else {
		        // A non-numeric version string makes parseInt throw NumberFormatException, which
		        // leaves this method instead of returning false.
		        m_hostDataProtocolVersionInt = Integer.parseInt(m_hostDataProtocolVersion);
			}

			
			if(dict.getArrayForKey(addresses)!=null)
			{	
			   ArrayList<CFBaseTypes> addrVect = dict.getArrayForKey(addresses).nativeArray();
			   int len = addrVect.size();
			   for (int i=0;  i<len;i++ )
			   {
				   // Entries are appended, so each call adds to any addresses already in the list.
				   m_addresses.add(addrVect.get(i).string().nativeStr());
			   }
			}
			
			// update host type from msm dictionary, we need update enum value if it is out of range 
			int hostType = dict.getIntForKey(hostTypeKey);
			// Any value outside 0 to 6, including a negative one, maps to MSMVirtualScreenCapture.
			// For example, 7 gives MSMVirtualScreenCapture and 2 gives MSMScreenCapture.
			if(hostType < 0|| hostType >= HostType.values().length)
				m_hostType = HostType.MSMVirtualScreenCapture;
			else
				m_hostType = HostType.values()[dict.getIntForKey(hostTypeKey)];
			
			Logger.d("host type "+m_hostType + "  " + hostType);
			
			return true;
		}
	
	private String m_userName = "";
	private String m_hostName = "";
	private String m_operatingSystemName = "";
	private String m_operatingSystemVersion = "";
	private String m_serverVersion = "";
	private String m_hostDataProtocolVersion = "";
	
	private int  m_operatingSystem;
	private int  m_physicalMemory;
	private int  m_processorCount;
	private int  m_activeProcessorCount;
	private int  m_hostDataProtocolVersionInt;
	
	private ArrayList<String> m_addresses = new ArrayList<String>();
	/**
	 * This stays null until initWithObject has reached the host type step.
	 */
	private HostType m_hostType;
	
}
