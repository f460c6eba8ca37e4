/*
 * Robolectric tests of the connection screen. They build ConnectionActivity through start(), drive
 * it with menu clicks, list taps and context-menu picks, and check the server rows, status text
 * and dialogs it shows. Servers reach the list in two ways: by mDNS, from a JmDNS service
 * registered on the loopback, or by hand, through AddServerActivity forms filled in by submit().
 * Background work is awaited with idleUntil, which advances the main looper and sleeps in turns
 * until a condition holds. Every controller made by start() is recorded so that it is torn down
 * after the test.
 */
package com.norteza.VirtualScreenDisplay;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norteza.util.ManuallyAddedServersStorage;
import com.norteza.util.RMS;
import com.norteza.util.SettingsManager;
import com.norteza.virtualscreen.R;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectionActivityTest {

    /**
     * Controllers built by start() in the current test. JUnit makes a new instance for each test,
     * so the list never holds controllers from an earlier test.
     */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    @After
    public void stopDiscovery() {
        // Each recorded activity is taken through pause, stop and destroy, so none of them keeps
        // running into the next test.
        for (ActivityController<?> c : started) {
            c.pause().stop().destroy();
        }
    }

    /**
     * Builds the activity through create, start and resume and records it for teardown.
     */
    private ActivityController<ConnectionActivity> start() {
        ActivityController<ConnectionActivity> c = Robolectric.buildActivity(ConnectionActivity.class).setup();
        started.add(c);
        return c;
    }

    private static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** Runs the main looper while discovery and connection threads work, until cond holds. */
    private static void idleUntil(Callable<Boolean> cond) throws Exception {
        // Runs at most 100 rounds of 100 ms looper time plus a real 100 ms sleep, so the wait is
        // about 10 seconds at worst. The loop exits as soon as cond is true.
        for (int i = 0; i < 100 && !cond.call(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // A final check turns a timeout into an assertion failure, not a silent pass.
        assertTrue(cond.call());
    }

    private static String row(ListView list, int position, int viewId) {
        // Passing a null convertView makes the adapter build a fresh row, so the text read is
        // whatever the adapter currently produces for that position.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    private static AddServerActivity submit(Intent intent, String name, String ip, String port) {
        // The same intent can be submitted more than once; each call builds a new form activity.
        AddServerActivity form = Robolectric.buildActivity(AddServerActivity.class, intent).setup().get();
        ((EditText) form.findViewById(R.id.nameEditText)).setText(name);
        ((EditText) form.findViewById(R.id.ipEditText)).setText(ip);
        ((EditText) form.findViewById(R.id.portEditText)).setText(port);
        // The form is returned so that callers can check its unique_warning after the click.
        form.findViewById(R.id.add_and_connect).performClick();
        return form;
    }

    /** Long-presses the row and picks the context menu item with the given title. */
    private static void contextMenu(ConnectionActivity a, int position, int titleId) {
        ListView list = (ListView) a.findViewById(R.id.server_list);
        // Lets pending main-looper work run before getChildAt, which only sees rows that currently
        // exist as children of the list.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        list.getChildAt(position).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = ((android.app.AlertDialog) menu).getListView();
        // Compares each menu item's text with the resolved title string and clicks every item that
        // matches.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(a.getString(titleId))) {
                items.performItemClick(null, i, i);
            }
        }
        // Runs the click's handlers before the caller looks at the result.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void splashLeadsHere() {
        IDisplayStartActivity splash = Robolectric.buildActivity(IDisplayStartActivity.class).setup().get();
        // Two seconds of looper time is enough for the splash screen to start the connection
        // screen.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ConnectionActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverFoundByMdnsIsListedWithItsType() throws Exception {
        // The Wi-Fi connection info is given a loopback address, the same address the JmDNS
        // instance below is bound to.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi()).setConnectionInfo(info);
        JmDNS desktop = JmDNS.create(InetAddress.getByName("127.0.0.1"), "desktop");
        try {
            Map<String, String> txt = new HashMap<String, String>();
            txt.put("os", "mac");
            txt.put("hosttype", "notebook");
            // The service is named Office on port 5900, and its TXT record has os=mac and
            // hosttype=notebook. The row is expected to show Mac and the address with the port.
            desktop.registerService(ServiceInfo.create("_msm_video_control_service._tcp.local.", "Office", 5900, 0, 0, txt));

            final ListView list = (ListView) start().get().findViewById(R.id.server_list);
            // other services on the loopback may be listed too
            idleUntil(() -> {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    // The first row named Office decides the result. If its details do not match
                    // yet, the check returns false and polling continues.
                    if (row(list, i, R.id.server_name).equals("Office")) {
                        return row(list, i, R.id.server_details).equals("Mac · 127.0.0.1:5900");
                    }
                }
                return false;
            });
        } finally {
            // The JmDNS instance is closed even when the wait fails, so its registration does not
            // outlive the test.
            desktop.close();
        }
    }

    @Test
    public void wifiOffShowsItsMessage() throws Exception {
        // Wi-Fi is turned off before the activity starts, so the status line must show the
        // Wi-Fi-disabled message.
        wifi().setWifiEnabled(false);
        final ConnectionActivity a = start().get();
        final TextView status = (TextView) a.findViewById(R.id.connection_status);
        idleUntil(() -> a.getString(R.string.conn_wifi_disabled_msg).equals(status.getText().toString()));
    }

    @Test
    public void serverAddedByHandIsListedEditedAndDeleted() throws Exception {
        ActivityController<ConnectionActivity> c = start();
        ConnectionActivity a = c.get();
        ListView list = (ListView) a.findViewById(R.id.server_list);

        // The manual-entry menu item starts AddServerActivity. The intent is kept and reused for
        // the second, refused submission.
        shadowOf(a).clickMenuItem(ScreenConstants.ENTER_SERVER_MANUALLY);
        Intent add = shadowOf(a).getNextStartedActivity();
        submit(add, "Office", "127.0.0.1", "1");
        // Pausing and resuming the activity is what the test relies on to make the list show the
        // newly stored server.
        c.pause().resume();
        assertEquals("Office", row(list, 0, R.id.server_name));
        // A hand-added server with no TXT data is expected to be shown as Windows plus its address
        // and port.
        assertEquals("Windows · 127.0.0.1:1", row(list, 0, R.id.server_details));

        // a second server under the same name is refused
        AddServerActivity second = submit(add, "Office", "127.0.0.1", "2");
        // Besides the visible warning, storage must still hold only the first server.
        assertEquals(View.VISIBLE, second.findViewById(R.id.unique_warning).getVisibility());
        assertEquals(1, ManuallyAddedServersStorage.getServers().size());

        contextMenu(a, 0, R.string.conn_menu_edit_server);
        Intent edit = shadowOf(a).getNextStartedActivity();
        // The edit intent identifies the server by its name under SERVER_ITEM_KEY.
        assertEquals("Office", edit.getStringExtra(AddServerActivity.SERVER_ITEM_KEY));
        // The rename to Home with port 2 must replace the entry, not add a second one.
        submit(edit, "Home", "127.0.0.1", "2");
        c.pause().resume();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Home", row(list, 0, R.id.server_name));

        // Deleting from the context menu empties the list with no pause and resume.
        contextMenu(a, 0, R.string.conn_menu_delete_server);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void serverEditedAcrossARotationIsSavedUnderItsName() {
        // The server is stored directly, so the list has it when the activity starts.
        ManuallyAddedServersStorage.addServer(new com.norteza.util.ManuallyAddedServer("Office", "127.0.0.1", 1, true));
        start();
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), AddServerActivity.class)
                .putExtra(AddServerActivity.SERVER_ITEM_KEY, "Office");
        // recreate() destroys and rebuilds the form the way a rotation does. After that, only the
        // port field is changed.
        AddServerActivity form = Robolectric.buildActivity(AddServerActivity.class, edit).setup().recreate().get();
        ((EditText) form.findViewById(R.id.portEditText)).setText("2");
        form.findViewById(R.id.add_and_connect).performClick();
        // The warning stays hidden, so the edited entry is not treated as a duplicate of itself.
        assertEquals(View.GONE, form.findViewById(R.id.unique_warning).getVisibility());
        assertEquals(2, ManuallyAddedServersStorage.findByName("Office").getPort());
        ConnectionActivity.setSearchOnStart(true); // saving skipped the next screen's search
    }

    @Test
    public void tappingAServerThatDoesNotAnswerShowsTheFailure() throws Exception {
        // The stored server points to port 1 on the loopback, where the test expects no server to
        // answer.
        ManuallyAddedServersStorage.addServer(new com.norteza.util.ManuallyAddedServer("Office", "127.0.0.1", 1, true));
        ConnectionActivity a = start().get();
        ListView list = (ListView) a.findViewById(R.id.server_list);
        list.performItemClick(null, 0, 0);
        // The chosen server's address is saved right away, before the connection attempt finishes.
        assertEquals("127.0.0.1", SettingsManager.getServerIp());
        // Polls until the newest dialog is showing with the failure text in alert_text. A null
        // dialog or missing text view counts as not yet.
        idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView text = d == null ? null : (TextView) d.findViewById(R.id.alert_text);
            return text != null && d.isShowing() && text.getText().toString().equals("Can't connect to the computer. Check that its server is running and try again.");
        });
    }

    @Test
    public void eachMenuItemOpensItsScreen() throws Exception {
        ConnectionActivity a = start().get();
        // The items array and the screens array are paired by index, so each menu id is checked
        // against the activity class at the same position.
        int[] items = { ScreenConstants.ENTER_SERVER_MANUALLY, ScreenConstants.SETTINGS_MENU_ID,
                ScreenConstants.ABOUT_MENU_ID, ScreenConstants.REGISTER_MENU_ID };
        Class<?>[] screens = { AddServerActivity.class, SettingsActivity.class, AboutScreenActivity.class,
                RegistrationActivity.class };
        for (int i = 0; i < items.length; i++) {
            // getNextStartedActivity consumes the intent, so each round sees only the screen its
            // own click started.
            assertTrue(shadowOf(a).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        // support uploads the log behind a progress dialog, then opens the support form
        shadowOf(a).clickMenuItem(ScreenConstants.SUPPORT__MENU_ID);
        // The progress dialog must show the log-acquiring message while the upload runs.
        assertEquals(a.getString(R.string.acquiring_log_progress_dialog_message_2_4),
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        // the upload ends (no log server here) before the next test, so no task is left running
        idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
    }

    @Test
    public void rateDialogShowsAfterEnoughSessionsUnlessTurnedOff() {
        // The RMS values under keys 12 and 11, and a session count of 3, are set before the first
        // start; with them the rate dialog appears.
        RMS.setInt((short) 12, 0);
        RMS.set((short) 11, -1L);
        SettingsManager.setSuccessful5MinutesSettions(3);
        start();
        // The rate dialog is recognised by having a button1 view.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.button1) != null);

        // Clears the recorded dialogs, so the null check below sees only what the second start
        // shows.
        ShadowDialog.reset();
        RMS.setInt((short) 12, 1);
        start();
        // With key 12 set to 1, starting the screen shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
        // Key 12 is put back to 0 so later tests start from the same value.
        RMS.setInt((short) 12, 0);
    }
}
