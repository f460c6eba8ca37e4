package com.norteza.util;

/**
 * A desktop server shown in the list: found on the network (CreateServerItem) or typed in by hand
 * (ManuallyAddedServer).
 */
public class ServerItem {

	public enum ServerType { WINDOWS, MAC, UNKNOWN }

	public enum DeviceType { NOTEBOOK, DESKTOP, UNKNOWN }

	private final String mName;
	private final String mHost;
	private final int mPort;
	private final ServerType mServerType;
	private final DeviceType mDeviceType;
	private final boolean mResolved;
	private final boolean mManuallyAdded;

	/**
	 * @param resolved      host and port are known, so the server can be connected to
	 * @param manuallyAdded the user typed the server in (it can be edited and deleted)
	 */
	public ServerItem(String name, String host, int port, ServerType serverType, DeviceType deviceType,
			boolean resolved, boolean manuallyAdded) {
		mName = name;
		mHost = host;
		mPort = port;
		mServerType = serverType;
		mDeviceType = deviceType;
		mResolved = resolved;
		mManuallyAdded = manuallyAdded;
	}

	/** A server found and resolved on the network. */
	public static ServerItem CreateServerItem(String name, String host, int port, ServerType serverType, DeviceType deviceType) {
		return new ServerItem(name, host, port, serverType, deviceType, true, false);
	}

	public String getServerName() {
		return mName;
	}

	public String getHost() {
		return mHost;
	}

	public int getPort() {
		return mPort;
	}

	public ServerType getServerType() {
		return mServerType;
	}

	public DeviceType getDeviceType() {
		return mDeviceType;
	}

	public boolean isManuallyAdded() {
		return mManuallyAdded;
	}

	@Override
	public String toString() {
		return mName;
	}
}
