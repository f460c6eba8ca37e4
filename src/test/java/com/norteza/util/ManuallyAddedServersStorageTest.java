/*
 * Adds two servers to ManuallyAddedServersStorage, reads them back as a list and by name, deletes
 * one by name, and checks that the other is unchanged.
 */
package com.norteza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ManuallyAddedServersStorageTest {

	@Test
	public void handEnteredServersSurviveSaveReloadAndDelete() {
		// The boolean sets the server type: true gives WINDOWS and false gives MAC. getServers
		// keeps the order of adding, so index 0 is "office".
		ManuallyAddedServersStorage.addServer(new ManuallyAddedServer("office", "127.0.0.1", 1234, true));
		ManuallyAddedServersStorage.addServer(new ManuallyAddedServer("home", "127.0.0.1", 5678, false));

		ArrayList<ManuallyAddedServer> servers = ManuallyAddedServersStorage.getServers();
		assertEquals(2, servers.size());
		ManuallyAddedServer home = ManuallyAddedServersStorage.findByName("home");
		assertEquals("127.0.0.1", home.getHost());
		assertEquals(5678, home.getPort());
		assertEquals(ServerItem.ServerType.MAC, home.getServerType());
		assertEquals(ServerItem.ServerType.WINDOWS, servers.get(0).getServerType());

		ManuallyAddedServersStorage.deleteServer("office");
		assertNull(ManuallyAddedServersStorage.findByName("office"));
		assertEquals(1, ManuallyAddedServersStorage.getServers().size());
		assertEquals(5678, ManuallyAddedServersStorage.findByName("home").getPort());
	}
}
