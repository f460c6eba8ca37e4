/*
 * A ServerItem with a Windows or Mac flag that converts to and from a text form: Serialize joins
 * the name, host, port and a one-letter flag with two newlines, and FromString splits such text
 * back into a new instance.
 */
package com.norteza.util;

import org.apache.commons.lang.StringUtils;

public class ManuallyAddedServer extends ServerItem {

	private static final String MAC_SERVER = "m";
	private static final String WIN_SERVER = "w";
	private static final String DELIMITER = "\n\n";
	private boolean mWinServer;
	
	public ManuallyAddedServer(String name, String host, int port, boolean winServer) {
		super(name, host, port, winServer ? ServerType.WINDOWS : ServerType.MAC, DeviceType.UNKNOWN, true, true);
		mWinServer = winServer;
	}
	
	public static ManuallyAddedServer FromString(String serialized)
	{
		if (StringUtils.isEmpty(serialized))throw new IllegalArgumentException("serialized is blank");
		
		String[] data = serialized.split("\\" + DELIMITER);
		
		return new ManuallyAddedServer(data[0], data[1], Integer.parseInt(data[2]), WIN_SERVER.equals(data[3]));
	}
	
	public String Serialize() {
		StringBuffer sb = new StringBuffer();
		sb.append(getServerName());
		sb.append(DELIMITER);
		sb.append(getHost());
		sb.append(DELIMITER);
		sb.append(getPort());
		sb.append(DELIMITER);
		sb.append(mWinServer ? WIN_SERVER : MAC_SERVER);
				
		return sb.toString();
	}

}
