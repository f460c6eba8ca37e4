/*
 * Keeps the servers as a single settings string under the key "manuallyServers", with each
 * serialized server separated by five newlines. Every operation reads and parses the whole string
 * through getServers. addServer appends to the stored text, deleteServer rewrites it from the
 * filtered list, and editServer is a delete followed by an add. Server names act as the unique
 * key.
 */
package com.norteza.util;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class ManuallyAddedServersStorage {
	
	private static final String DELIMITER = "\n\n\n\n\n";
	
	public static ArrayList<ManuallyAddedServer> getServers() {
		ArrayList<ManuallyAddedServer> ret = new ArrayList<ManuallyAddedServer>();
		String servStr = SettingsManager.getString("manuallyServers");
		// Splits on five newlines; empty pieces, such as one before a leading delimiter or an
		// empty stored value, are skipped.
		String[] servers = servStr.split("\\" + DELIMITER);
		
		for (String string : servers) {
			if (StringUtils.isEmpty(string)) continue;
			ManuallyAddedServer server = ManuallyAddedServer.FromString(string);
			ret.add(server);
		}
		
		return ret;
	}

    public static boolean checkUnique(String name) {
		ArrayList<ManuallyAddedServer> servers = getServers();
		for (ManuallyAddedServer manuallyAddedServer : servers) {
			if (name.equals(manuallyAddedServer.getServerName())) {
				Logger.d("check unique false " + name);
				return false;
			}
		}
		return true;
	}

    public static void addServer(ManuallyAddedServer server) {
		// A duplicate name is rejected with IllegalArgumentException before anything is written.
		if (!checkUnique(server.getServerName())) throw new IllegalArgumentException("server not unique");
		
		StringBuffer sb = new StringBuffer();
		String s = SettingsManager.getString("manuallyServers");
		// The delimiter is added only when text already exists, so the first server is stored
		// without a leading separator.
		if (StringUtils.isNotBlank(s)) {
			sb.append(s);
			sb.append(DELIMITER);
		}
		sb.append(server.Serialize());

		SettingsManager.setString("manuallyServers", sb.toString());
	}

	public static void editServer(ManuallyAddedServer server, String oldServerName) {
		// The uniqueness check is skipped when the name is unchanged, because the old entry is
		// removed next; addServer checks again after the delete.
		if (!server.getServerName().equals(oldServerName) && !checkUnique(server.getServerName())) throw new IllegalArgumentException("server not unique");
		deleteServer(oldServerName);
		addServer(server);
	}

    private static void saveServers(ArrayList<ManuallyAddedServer> servers) {
		
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		for (ManuallyAddedServer server : servers) {
			if (first) {
				first = true;
				sb.append(DELIMITER);
			}
			sb.append(server.Serialize());
		}

		SettingsManager.setString("manuallyServers", sb.toString());
	}

    public static void deleteServer(String name) {
		ArrayList<ManuallyAddedServer> servers = getServers();
		ArrayList<ManuallyAddedServer> ret = new ArrayList<ManuallyAddedServer>();
		for (ManuallyAddedServer manuallyAddedServer : servers) {
			// Every entry with the given name is dropped; an unknown name keeps the list as it was
			// but still rewrites the stored string.
			if (!name.equals(manuallyAddedServer.getServerName())) {
				ret.add(manuallyAddedServer);
			}
		}
		
		saveServers(ret);
	}

    public static ManuallyAddedServer findByName(String name) {
		ArrayList<ManuallyAddedServer> servers = getServers();
		for (ManuallyAddedServer manuallyAddedServer : servers) {
			// Returns the first match, or null when no server has this name.
			if (name.equals(manuallyAddedServer.getServerName())) {
				return manuallyAddedServer;
			}
		}
		return null;
	}

}
