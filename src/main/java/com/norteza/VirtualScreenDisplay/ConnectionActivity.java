/*
 * Shows one list: the attached USB accessory if there is one, then the servers found on the
 * network, then the servers added by hand. Discovery threads, the Wi-Fi receiver and the
 * connection callbacks never touch views. They post message codes to listScreenHandler, and
 * handleScreenMessage applies them on the main thread. connectToServer builds a USB or TCP
 * ConnectionChannelManager, makes the current instance its listener and stores it in ccMngr. A
 * worker thread then opens the connection. The video-port callback connects the data channel on
 * another thread, and OnDataChannelConnected launches the virtual screen.
 */
package com.norteza.VirtualScreenDisplay;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norteza.Audio.AudioChannel;
import com.norteza.ConnectionChannelManager.ConnectionChannelManager;
import com.norteza.CoreFoundation.CFBaseTypes;
import com.norteza.DataChannelManager.DataChannelManager;
import com.norteza.ServerInteractionManager.AccessConfirmedListener;
import com.norteza.ServerInteractionManager.ContentServiceAccessibleOnPortListener;
import com.norteza.ServerInteractionManager.IWifiStatusChanged;
import com.norteza.ServerInteractionManager.TCPChannelManager;
import com.norteza.ServerInteractionManager.USBChannelManager;
import com.norteza.ServerInteractionManager.WIFIBroadcastReceiver;
import com.norteza.base.IDisplayApp;
import com.norteza.util.FeedbackUtility;
import com.norteza.util.FlurryManager;
import com.norteza.util.FontUtils;
import com.norteza.util.Logger;
import com.norteza.util.ManuallyAddedServersStorage;
import com.norteza.util.RMS;
import com.norteza.util.SafeProgressDialog;
import com.norteza.util.ServerItem;
import com.norteza.util.SettingsManager;
import com.norteza.virtualscreen.R;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The list of servers: those found on the Wi-Fi network by ServiceNetworkFounder, then those added
 * by hand. Tapping one connects to it; the connection's callbacks come back here and reach the UI
 * through listScreenHandler.
 */
public class ConnectionActivity extends AppCompatActivity implements ScreenConstants, IWifiStatusChanged,
		AccessConfirmedListener, ServerDeniedListner, ContentServiceAccessibleOnPortListener,
		DataChannelConnectionListener, UnexpectedErrorListner {

	/** The rate dialog shows once this many successful 5-minute sessions were counted. */
	private static final int RATE_DIALOG_SESSIONS = 3;
	/** After "later" the rate dialog waits this long (3 days). */
	private static final long RATE_DIALOG_POSTPONE_MS = 3L * 24 * 60 * 60 * 1000;

	/**
	 * Starts with a TCP manager; each connectToServer replaces it, and the other screens reach the
	 * live connection through this field.
	 */
	public static ConnectionChannelManager ccMngr = new ConnectionChannelManager(new TCPChannelManager());
	/**
	 * Replaced in every onCreate; threads post to whichever handler is current.
	 */
	public static Handler listScreenHandler;

	/**
	 * The most recently created instance; connectToServer uses it as listener and for the screen
	 * size, so it needs an existing activity.
	 */
	private static ConnectionActivity instance;
	/**
	 * A one-shot switch: setSearchOnStart(false) skips only the next onCreate's search.
	 */
	private static boolean searchOnStart = true;
	/**
	 * Volatile because the network reader thread reads it while the UI sets it.
	 */
	private static volatile boolean virtualScreenShown = false;
	/** The attached USB accessory's row (USBChannelManager opens the first one); null when none. */
	private static ServerItem usbServer;

	private ServiceNetworkFounder networkFounder;
	private WIFIBroadcastReceiver wifiReceiver;
	/** Starts true: the first Wi-Fi broadcast after registering does not repeat onCreate's search. */
	private boolean wifiAvailable = true;
	private SafeProgressDialog mProgressDialog;
	private TextView statusText;
	private TextView usbStatusText;
	/**
	 * Kept apart from listItems so updateList can rebuild the visible list without losing
	 * discovery results.
	 */
	private ArrayList<ServerItem> foundServers = new ArrayList<ServerItem>();
	private ArrayList<ServerItem> listItems = new ArrayList<ServerItem>();
	private ServerListAdapter mAdapter = new ServerListAdapter();

	public static boolean isVirtualScreenShown() {
		return virtualScreenShown;
	}

	public static void setVirtualScreenShown(boolean shown) {
		virtualScreenShown = shown;
	}

	public static void setSearchOnStart(boolean search) {
		searchOnStart = search;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.connection_screen);

		statusText = (TextView) findViewById(R.id.connection_status);
		usbStatusText = (TextView) findViewById(R.id.usb_status);
		ListView listView = (ListView) findViewById(R.id.server_list);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The position indexes listItems, the same list the adapter draws.
				connectToServer(listItems.get(position));
			}
		});
		// Every row is registered, but onCreateContextMenu adds entries only for servers added by
		// hand.
		registerForContextMenu(listView);

		// Created on the main thread, so discovery threads and the connection's callbacks can
		// post to it.
		listScreenHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				handleScreenMessage(msg);
			}
		};

		// Discovery results come back as UPDATE_SERVER_LIST, CLEAR_SERVER_LIST and SEARCH_FINSHED
		// messages on this handler.
		networkFounder = new ServiceNetworkFounder(this, listScreenHandler);
		if (searchOnStart) {
			networkFounder.starProbeInThread("onCreate", false);
		}
		// A search skipped once (a connection is starting) is not skipped again.
		searchOnStart = true;

		wifiReceiver = new WIFIBroadcastReceiver(this);
		// Connectivity broadcasts reach wifiDisabled, wifiNotConnected and wifiIsAvailable below;
		// onDestroy unregisters the receiver.
		registerReceiver(wifiReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// Checked on every creation of this screen.
		showRateDialogIfNeeded();
		FontUtils.setRobotoCondensedFont(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// AddServerActivity saves without returning a result, so the hand-entered servers are
		// read again each time this screen comes back.
		updateList();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryManager.startOrContinueFlurrySession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryManager.stopFlurrySession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes what onCreate started: the discovery thread and the receiver registration.
		networkFounder.stopProbeInThread();
		unregisterReceiver(wifiReceiver);
		dismissProgress();
		// An older instance destroyed after a newer one was created must not clear the newer one.
		if (instance == this) {
			instance = null;
		}
	}

	private void handleScreenMessage(Message msg) {
		switch (msg.what) {
		case SHOW_SPINNER_PROGRESS_BAR:
			// For this code, msg.obj is the spinner's text.
			showProgress((String) msg.obj);
			break;
		case DISMISS_SPINNER_PROGRESS_BAR:
			dismissProgress();
			break;
		case UPDATE_SERVER_LIST:
			ServerItem server = (ServerItem) msg.obj;
			// A server resolved again replaces its earlier entry.
			for (int i = 0; i < foundServers.size(); i++) {
				if (foundServers.get(i).getServerName().equals(server.getServerName())) {
					foundServers.remove(i);
					break;
				}
			}
			// Replaced or new entries go to the end, so a server resolved again moves to the end
			// of the found servers.
			foundServers.add(server);
			// The status line is hidden as soon as one server is found.
			statusText.setVisibility(View.GONE);
			updateList();
			break;
		case CLEAR_SERVER_LIST:
			foundServers.clear();
			showStatus(R.string.conn_searching_servers);
			updateList();
			break;
		case SEARCH_FINSHED:
			// "No servers" is shown only when nothing was found; otherwise the list stays as it
			// is.
			if (foundServers.isEmpty()) {
				showStatus(R.string.conn_no_servers_found);
			}
			break;
		case SHOW_UNABLE_TO_CONNECT_ERROR:
			dismissProgress();
			showAlert(getString(R.string.conn_cant_connect_msg));
			break;
		case HANDLE_ERROR_ON_MAIN_SCR:
			dismissProgress();
			// msg.obj carries the detail from OnUnexpectedError; the reader threads post this code
			// without it.
			showAlert(getString(R.string.conn_cant_connect_msg) + (msg.obj != null ? "\n" + msg.obj : ""));
			break;
		case SERVER_DENIED:
			dismissProgress();
			showAlert(getString(R.string.conn_server_denied_msg));
			break;
		case LAUNCH_VIRTUAL_SCREEN:
			dismissProgress();
			FlurryManager.logEvent(FlurryManager.CONNECT_TO_DESKTOP_RESULT);
			// The virtual screen opens on top of this one, which stays in the back stack.
			startActivity(new Intent(this, VirtualScreenActivity.class));
			break;
		case WIFI_IS_DISABLED:
			// Losing Wi-Fi removes only the discovered servers; the USB and hand-added rows stay.
			foundServers.clear();
			updateList();
			showStatus(R.string.conn_wifi_disabled_msg);
			break;
		case WIFI__NOT_CONNECTED:
			foundServers.clear();
			updateList();
			showStatus(R.string.conn_wifi_not_connected_msg);
			break;
		default:
			Logger.w("ConnectionActivity: unhandled message " + msg.what);
			break;
		}
	}

	private void showStatus(int textId) {
		statusText.setText(textId);
		statusText.setVisibility(View.VISIBLE);
	}

	private void updateList() {
		listItems.clear();
		// A new USB ServerItem is built on every rebuild, and connectToServer compares by
		// identity, so only a row from the current list counts as USB.
		UsbAccessory[] accessories = ((UsbManager) getSystemService(USB_SERVICE)).getAccessoryList();
		usbServer = accessories == null || accessories.length == 0 ? null : new ServerItem(accessories[0].getModel(),
				accessories[0].getManufacturer(), 0, ServerItem.ServerType.UNKNOWN, ServerItem.DeviceType.UNKNOWN, true, false);
		if (usbServer != null) {
			listItems.add(usbServer);
		}
		// The USB hint is visible only when no accessory is attached.
		usbStatusText.setVisibility(usbServer == null ? View.VISIBLE : View.GONE);
		listItems.addAll(foundServers);
		listItems.addAll(ManuallyAddedServersStorage.getServers());
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Opens the control channel to the server on a background thread; the handshake, the data
	 * channel and the virtual screen follow through this activity's listener callbacks.
	 */
	public static void connectToServer(final ServerItem server) {
		Logger.i("Connecting to " + server.getServerName() + " " + server.getHost() + ":" + server.getPort());
		FlurryManager.logEvent(FlurryManager.CONNECT_TO_DESKTOP);
		// AudioChannel dials this address once the session runs.
		SettingsManager.setServerIp(server.getHost());

		// Identity, not equality: a hand-added server with the same name is still connected over
		// TCP.
		final boolean usb = server == usbServer;
		final ConnectionChannelManager manager = new ConnectionChannelManager(usb ? new USBChannelManager() : new TCPChannelManager());
		manager.setAccessConfirmedListener(instance);
		manager.setServerDeniedListener(instance);
		manager.setContentServiceAccessibleOnPortListener(instance);
		manager.setUnexpectedErrorListener(instance);
		// Replaced before the thread starts, so a cancel from the spinner reaches this new
		// manager.
		ccMngr = manager;

		// Computed on the calling thread, since it needs the activity's display.
		final int[] size = instance.getRequestedScreenSize();
		Message.obtain(listScreenHandler, SHOW_SPINNER_PROGRESS_BAR,
				instance.getString(R.string.conn_connecting_to, server.getServerName())).sendToTarget();
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (usb) {
					// over USB the desktop sends its sound to this socket (audio port 53424)
					try {
						AudioChannel.getInstance().createUsbSocket();
					} catch (IOException e) {
						Logger.e("Can't open the USB sound socket: " + e);
					}
				}
				// Only a failed start is reported here; success continues through the listener
				// callbacks.
				if (!manager.connectToServer(server.getHost(), server.getPort(), size[0], size[1])) {
					listScreenHandler.sendEmptyMessage(SHOW_UNABLE_TO_CONNECT_ERROR);
				}
			}
		}, "Connect to " + server.getHost()).start();
	}

	/**
	 * The display size divided by the divisor chosen in the settings ("settings_zoom"), computed
	 * as SettingsActivity computes the sizes it lists.
	 */
	private int[] getRequestedScreenSize() {
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		// Kindle Fire reserves 20px of the display height
		int height = display.getHeight() - (IDisplayApp.isKindleFire ? 20 : 0);
		// With a 1280 x 800 display, "2" gives 640 x 400 and "1.5" gives 853 x 533; values below
		// 1, or text that is not a number, give the full size.
		String zoom = SettingsManager.getString("settings_zoom", "1");
		try {
			double divisor = Double.parseDouble(zoom);
			if (divisor >= 1) {
				return new int[] { (int) (width / divisor), (int) (height / divisor) };
			}
		} catch (NumberFormatException e) {
			Logger.w("Bad settings_zoom " + zoom);
		}
		return new int[] { width, height };
	}

	private void showProgress(String message) {
		// Any previous dialog is closed first, so at most one spinner is on screen.
		dismissProgress();
		mProgressDialog = new SafeProgressDialog(this);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(message);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// The manager current at cancel time is captured, and disconnect runs off the main
				// thread.
				final ConnectionChannelManager manager = ccMngr;
				new Thread(new Runnable() {
					@Override
					public void run() {
						manager.disconnect();
					}
				}, "Cancel connection").start();
			}
		});
		mProgressDialog.show();
	}

	private void dismissProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private void showAlert(String text) {
		// No alert is shown on an activity that is finishing.
		if (!isFinishing()) {
			CustomPopupAlert.createAlert(this, text, null).show();
		}
	}

	/**
	 * Shown once enough successful sessions were counted, unless the user chose "don't show"
	 * (RMS key 12) or "later" (RMS key 11) less than RATE_DIALOG_POSTPONE_MS ago.
	 */
	private void showRateDialogIfNeeded() {
		// -1 counts as never postponed. Postponed two days ago, 172,800,000 ms is not above
		// 259,200,000, so the dialog stays hidden.
		long postponedAt = RMS.getLong((short) 11);
		if (SettingsManager.getSuccessful5MinutesSettions() >= RATE_DIALOG_SESSIONS
				&& RMS.getInt((short) 12) == 0
				&& (postponedAt == -1 || System.currentTimeMillis() - postponedAt > RATE_DIALOG_POSTPONE_MS)) {
			new RateDialogFabric(this).showRateDialog();
		}
	}

	// Connection callbacks: they come from the connection's threads.

	@Override
	public boolean OnRecivedAccessConfirmed(CFBaseTypes baseTypes) {
		Logger.i("Access confirmed");
		FlurryManager.logEvent(FlurryManager.SERVER_INFO);
		// Always accepts; the reply itself is not inspected here.
		return true;
	}

	@Override
	public void onServerDenied(boolean isDenied) {
		// A false value is ignored.
		if (isDenied) {
			listScreenHandler.sendEmptyMessage(SERVER_DENIED);
		}
	}

	@Override
	public void OnAudioServiceAccessibleOnPort(int audioServicePort) {
		// ccMngr keeps the port; VirtualScreenActivity starts the sound with it.
		Logger.d("Audio service on port " + audioServicePort);
	}

	@Override
	public void OnVideoServiceAccessibleOnPort(final int videoServicePort) {
		// Captured so the data channel is opened on the manager that reported the port, even if
		// ccMngr is replaced meanwhile; OnDataChannelConnected is the result.
		final ConnectionChannelManager manager = ccMngr;
		new Thread(new Runnable() {
			@Override
			public void run() {
				manager.connectDataChannel(videoServicePort, ConnectionActivity.this);
			}
		}, "Data channel").start();
	}

	@Override
	public void OnDataChannelConnected(DataChannelManager dataChannelManager) {
		listScreenHandler.sendEmptyMessage(LAUNCH_VIRTUAL_SCREEN);
	}

	@Override
	public void OnUnexpectedError(boolean fatal, String msg) {
		Logger.e("Unexpected error (fatal " + fatal + "): " + msg);
		// The message text becomes msg.obj for HANDLE_ERROR_ON_MAIN_SCR; fatal is only logged.
		Message.obtain(listScreenHandler, HANDLE_ERROR_ON_MAIN_SCR, msg).sendToTarget();
	}

	// Wi-Fi changes, from WIFIBroadcastReceiver on the main thread.

	@Override
	public void wifiDisabled() {
		// Cleared so that the next available-Wi-Fi broadcast restarts discovery.
		wifiAvailable = false;
		listScreenHandler.sendEmptyMessage(WIFI_IS_DISABLED);
	}

	@Override
	public void wifiNotConnected() {
		wifiAvailable = false;
		listScreenHandler.sendEmptyMessage(WIFI__NOT_CONNECTED);
	}

	@Override
	public void wifiIsAvailable() {
		// Only a change from unavailable to available starts a search.
		if (!wifiAvailable) {
			wifiAvailable = true;
			networkFounder.starProbeInThread("wifiIsAvailable", false);
		}
	}

	// Menus

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt on every prepare, so a change to the exit-button setting shows without a
		// restart.
		menu.clear();
		menu.add(Menu.NONE, ENTER_SERVER_MANUALLY, Menu.NONE, R.string.conn_menu_add_server)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, REFRESH_MENU_ID, Menu.NONE, R.string.conn_menu_refresh)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, SETTINGS_MENU_ID, Menu.NONE, R.string.conn_menu_settings);
		menu.add(Menu.NONE, ABOUT_MENU_ID, Menu.NONE, R.string.conn_menu_about);
		menu.add(Menu.NONE, SUPPORT__MENU_ID, Menu.NONE, R.string.support).setIcon(R.drawable.btn_support);
		menu.add(Menu.NONE, REGISTER_MENU_ID, Menu.NONE, R.string.conn_menu_register);
		if (SettingsManager.getBoolean("setting_show_exit_button")) {
			menu.add(Menu.NONE, EXIT_MENU_ID, Menu.NONE, R.string.exit).setIcon(R.drawable.exit);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case ENTER_SERVER_MANUALLY:
			FlurryManager.buttonPressed(FlurryManager.MANUALY_BUTTON, this);
			startActivity(new Intent(this, AddServerActivity.class));
			break;
		case REFRESH_MENU_ID:
			FlurryManager.buttonPressed(FlurryManager.REFRESH_BUTTON, this);
			// Results arrive on the handler like those of the first search.
			networkFounder.starProbeInThread("refresh", false);
			break;
		case SETTINGS_MENU_ID:
			FlurryManager.buttonPressed(FlurryManager.SETTINGS_BUTTON, this);
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case ABOUT_MENU_ID:
			FlurryManager.buttonPressed(FlurryManager.ABOUT_BUTTON, this);
			startActivity(new Intent(this, AboutScreenActivity.class));
			break;
		case SUPPORT__MENU_ID:
			FlurryManager.buttonPressed(FlurryManager.FEEDBACK_BUTTON, this);
			FeedbackUtility.supportFeedback(this);
			break;
		case REGISTER_MENU_ID:
			startActivity(new Intent(this, RegistrationActivity.class));
			break;
		case EXIT_MENU_ID:
			FlurryManager.buttonPressed(FlurryManager.EXIT_BUTTON, this);
			finish();
			// Ends the whole process, as the other screens' exit does.
			System.exit(0);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Only servers added by hand have a context menu: edit and delete.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Both context-menu methods map the menu position to the row in listItems.
		ServerItem server = listItems.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		if (server.isManuallyAdded()) {
			menu.setHeaderTitle(server.getServerName());
			menu.add(Menu.NONE, EDIT_SERVER_MENU_ID, Menu.NONE, R.string.conn_menu_edit_server);
			menu.add(Menu.NONE, DELETE_SERVER_MENU_ID, Menu.NONE, R.string.conn_menu_delete_server);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ServerItem server = listItems.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		switch (item.getItemId()) {
		case EDIT_SERVER_MENU_ID:
			Intent intent = new Intent(this, AddServerActivity.class);
			// The server is identified by its name, the same key that delete uses.
			intent.putExtra(AddServerActivity.SERVER_ITEM_KEY, server.getServerName());
			startActivity(intent);
			return true;
		case DELETE_SERVER_MENU_ID:
			ManuallyAddedServersStorage.deleteServer(server.getServerName());
			// The list is rebuilt at once, since storage changed under it.
			updateList();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Rows show the server's name, then its type and address.
	 */
	private class ServerListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions and change whenever the list is rebuilt.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The font is applied only to newly inflated rows; recycled rows already have it.
			if (convertView == null) {
				convertView = LayoutInflater.from(ConnectionActivity.this).inflate(R.layout.list_item_server, parent, false);
				FontUtils.setRobotoCondensedFont(ConnectionActivity.this, convertView);
			}
			// Types other than Windows and Mac get the unknown label; the USB row shows only its
			// host and no port.
			ServerItem server = listItems.get(position);
			int typeText;
			switch (server.getServerType()) {
			case WINDOWS:
				typeText = R.string.conn_server_type_windows;
				break;
			case MAC:
				typeText = R.string.conn_server_type_mac;
				break;
			default:
				typeText = R.string.conn_server_type_unknown;
				break;
			}
			((TextView) convertView.findViewById(R.id.server_name)).setText(server.getServerName());
			((TextView) convertView.findViewById(R.id.server_details)).setText(server == usbServer
					? getString(R.string.usb_server_details, server.getHost())
					: getString(R.string.conn_server_details, getString(typeText), server.getHost(), server.getPort()));
			return convertView;
		}
	}
}
