package com.norteza.ConnectionChannelManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norteza.CoreFoundation.CFArray;
import com.norteza.CoreFoundation.CFBaseTypes;
import com.norteza.CoreFoundation.CFCustomClass;
import com.norteza.CoreFoundation.CFData;
import com.norteza.CoreFoundation.CFDictionary;
import com.norteza.CoreFoundation.CFNull;
import com.norteza.CoreFoundation.CFStringBaseT;
import com.norteza.CoreFoundation.CKeyedArchiver;
import com.norteza.CoreFoundation.CMSMMessagePacket;
import com.norteza.CoreFoundation.CNSDictionary;
import com.norteza.CoreFoundation.CNSSet;
import com.norteza.CoreFoundation.MSMTouchObject;
import com.norteza.GlobalCommunicationStructures.KeyboardEventStructure;
import com.norteza.GlobalCommunicationStructures.MSMTouchEvent;
import com.norteza.ServerInteractionManager.TCPChannelManager;
import com.norteza.ServerInteractionManager.WindowsManager;
import com.norteza.VirtualScreenDisplay.ApplicationsManagementActivity;
import com.norteza.VirtualScreenDisplay.ConnectionActivity;
import com.norteza.VirtualScreenDisplay.ScreenConstants;
import com.norteza.Widgets.ApplicationsVisualItem;
import com.norteza.events.MessageEvent;
import com.norteza.virtualscreen.R;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The control channel against a desktop peer on 127.0.0.1 that speaks the wire protocol. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectionChannelManagerTest {

    private ServerSocket server;
    private Socket peer;
    private DataInputStream in;
    private ConnectionChannelManager mgr;
    /**
     * A blocking queue lets the test wait with poll(timeout) for callbacks that come from the
     * connection's side.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

    @Before
    public void connect() throws Exception {
        // Port 0 picks a free port, and a backlog of 1 is enough for the single client.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        EventBus.getDefault().register(this);
        mgr = new ConnectionChannelManager(new TCPChannelManager());
        mgr.setAccessConfirmedListener(result -> events.add("confirmed"));
        mgr.setServerDeniedListener(denied -> events.add("denied " + denied));
        // The application screen built in a test is expected to reach the connection through this
        // static field.
        ConnectionActivity.ccMngr = mgr;
        // 800x600 is the screen size the client reports; the check below reads width 800 back from
        // requestAccess.
        assertTrue(mgr.connectToServer("127.0.0.1", server.getLocalPort(), 800, 600));
        peer = server.accept();
        // With a 5-second timeout, waiting for a message that never comes fails the test with a
        // SocketTimeoutException instead of hanging.
        peer.setSoTimeout(5000);
        in = new DataInputStream(peer.getInputStream());
        // The first message must be requestAccess with type 1, and its param must carry the width
        // passed to connectToServer.
        CFCustomClass request = read("requestAccess");
        assertEquals(1, request.getClassDictionary().getIntForKey("type"));
        assertEquals(800, param(request).getIntForKey("width"));
    }

    @After
    public void close() throws Exception {
        EventBus.getDefault().unregister(this);
        mgr.disconnect();
        server.close();
        // Leaves ConnectionActivity.ccMngr holding a new, unconnected manager instead of this
        // test's disconnected one.
        ConnectionActivity.ccMngr = new ConnectionChannelManager(new TCPChannelManager());
    }

    /**
     * With EventBus's default thread mode, this runs on the posting thread and adds the message
     * code to the same queue the listeners use.
     */
    @Subscribe
    public void onMessage(MessageEvent e) {
        events.add("message " + e.getMessageCode());
    }

    @Test
    public void handshakeListsStartMoveAndInput() throws Exception {
        // The server info sends the protocol version as text; getServerInfo is expected to give it
        // back as the int 3.
        CFDictionary info = dict("hostName", new CFStringBaseT("desk"), "hostDataProtocolVersionKey", new CFStringBaseT("3"));
        answer("requestAccess", info);
        assertEquals("confirmed", events.poll(5, TimeUnit.SECONDS));
        assertTrue(mgr.isHandshakeDone());
        assertEquals("desk", mgr.getServerInfo().hostName());
        assertEquals(3, mgr.getServerInfo().hostDataProtocolInt());

        // the application screen asks for the list; the answer fills it
        ApplicationsManagementActivity screen = Robolectric.buildActivity(ApplicationsManagementActivity.class).setup().get();
        // Building the screen makes the client ask for applicationsList, and that request must be
        // read before the answer is sent.
        read("applicationsList");
        CFData icon = new CFData(png());
        // One 3x2 PNG serves as both the window's and the application's icon.
        CFArray windows = array(dict("id", new CFStringBaseT("w1"), "name", new CFStringBaseT("Doc"), "icon", icon));
        CFDictionary app = dict("id", new CFStringBaseT("a1"), "name", new CFStringBaseT("Editor"), "appDir", new CFStringBaseT("/opt"),
                "cmdLine", new CFStringBaseT("ed"), "icon", icon, "windows", windows);
        // A single group, Office, holding the application Editor; the list shows them flat, with
        // the group at position 0 and the application at 1.
        answer("applicationsList", array(dict("name", new CFStringBaseT("Office"), "applications", array(app))));
        ListView list = (ListView) screen.findViewById(R.id.app_list);
        ListAdapter adapter = list.getAdapter();
        // Up to 50 rounds of 100 ms. The answer is handled away from the main thread, and idling
        // the main looper runs the posted list updates until both rows exist.
        for (int i = 0; i < 50 && adapter.getCount() < 2; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals("Office", ((ApplicationsVisualItem) adapter.getItem(0)).getName());
        ApplicationsVisualItem appItem = (ApplicationsVisualItem) adapter.getItem(1);
        assertEquals("Editor", appItem.getName());
        // The icon is decoded from the 3x2 PNG: width 3 here, height 2 for the window below.
        assertEquals(3, appItem.getIcon().getWidth());
        WindowsManager.IWindowContainer window = ((WindowsManager.IAppContainer) appItem.getTag()).getWindows()[0];
        assertEquals("Doc", window.getName());
        assertEquals(2, window.getIcon().getHeight());

        // Clicking the application row at position 1 must send startApplication with the
        // application's id, directory and command line.
        list.performItemClick(null, 1, 1);
        CFDictionary start = param(read("startApplication"));
        assertEquals("a1", start.getStringForKey("id"));
        assertEquals("/opt", start.getStringForKey("appDir"));
        assertEquals("ed", start.getStringForKey("cmdLine"));

        // moveWindow sends the window id as a plain string in paramObject, not inside a
        // dictionary.
        new WindowsManager().moveWindow(window.getId());
        assertEquals("w1", paramObject(read("moveWindow")).string().nativeStr());

        // One touch at (10, 20) in the ended phase; the archived event is expected to carry drag
        // as _type 1 and the ended phase as _touchPhase 3.
        CNSSet touches = new CNSSet();
        touches.getSet().add(new MSMTouchObject(10, 20, MSMTouchObject.MSMTouchesPhase.MSMTouchPhaseEnded));
        mgr.sendTouchEventTaskListener(new MSMTouchEvent(MSMTouchEvent.MSMEventType.drag, MSMTouchEvent.MSMEventSubtype.none,
                MSMTouchObject.MSMTouchesPhase.MSMTouchPhaseEnded, touches, new CNSSet()));
        CFCustomClass touch = paramObject(read("touchEvent")).customClass();
        assertEquals("MSMTouchEvent", touch.getClassName());
        assertEquals(1, touch.getClassDictionary().getIntForKey("_type"));
        assertEquals(3, touch.getClassDictionary().getIntForKey("_touchPhase"));

        // Key 65 with the Return special value; the archived MSMKeyboardEvent is expected to hold
        // value 65 and specialValue 2.
        mgr.sendKeyEventListener(new KeyboardEventStructure(65, KeyboardEventStructure.MSMKeyboardEventSpecialValue.Return));
        CFCustomClass key = paramObject(read("keyboardEvent")).customClass();
        assertEquals("MSMKeyboardEvent", key.getClassName());
        assertEquals(65, key.getClassDictionary().getIntForKey("value"));
        assertEquals(2, key.getClassDictionary().getIntForKey("specialValue"));
    }

    @Test
    public void refusalIsReportedAndDropPostsConnectionError() throws Exception {
        // accessDenied comes as a Send with a null param, not as a response. The denied listener
        // is expected to get true, and the handshake stays undone.
        send(new CMSMMessagePacket(CMSMMessagePacket.MSMMessageType.MSMMessageTypeSend, new CFStringBaseT("accessDenied"), CFNull.NULL()));
        assertEquals("denied true", events.poll(5, TimeUnit.SECONDS));
        assertFalse(mgr.isHandshakeDone());

        // Closing the peer ends the client's stream, and the manager is expected to post a
        // MessageEvent with HANDLE_ERROR_ON_MAIN_SCR.
        peer.close();
        assertEquals("message " + ScreenConstants.HANDLE_ERROR_ON_MAIN_SCR, events.poll(5, TimeUnit.SECONDS));
    }

    /**
     * Reads one framed message: the 4 length bytes, read little-endian, then that many archive
     * bytes, unarchived from offset 0. For example, length bytes 2C 01 00 00 give 300. Checking
     * nameMethod makes a message that comes out of order fail here.
     */
    private CFCustomClass read(String method) throws Exception {
        byte[] len = new byte[4];
        in.readFully(len);
        byte[] archive = new byte[ByteBuffer.wrap(len).order(ByteOrder.LITTLE_ENDIAN).getInt()];
        in.readFully(archive);
        CFCustomClass packet = CKeyedArchiver.unarchive(archive, 0, archive.length).customClass();
        assertEquals(method, packet.getClassDictionary().getStringForKey("nameMethod"));
        return packet;
    }

    private static CFBaseTypes paramObject(CFCustomClass packet) {
        return packet.getClassDictionary().getObjectForKey("paramObject");
    }

    /**
     * paramObject is archived as an NSDictionary custom class; this turns it back into a
     * CFDictionary and fails the test if it is not one.
     */
    private static CFDictionary param(CFCustomClass packet) {
        CNSDictionary dict = new CNSDictionary();
        assertTrue(dict.initWithCustomClass(paramObject(packet).customClass()));
        return dict.getDict();
    }

    /** A Response to the request named method, as the server makes it. */
    private void answer(String method, CFBaseTypes result) throws Exception {
        // The non-public responceWithObject is reached through reflection from this package; it
        // turns the request into a response that carries result.
        CMSMMessagePacket packet = new CMSMMessagePacket(CMSMMessagePacket.MSMMessageType.MSMMessageTypeRequest, new CFStringBaseT(method), CFNull.NULL());
        Method respond = CMSMMessagePacket.class.getDeclaredMethod("responceWithObject", CFBaseTypes.class);
        respond.setAccessible(true);
        respond.invoke(packet, result);
        send(packet);
    }

    /**
     * The same framing that read() expects: the archive length as 4 little-endian bytes, then the
     * archive.
     */
    private void send(CMSMMessagePacket packet) throws Exception {
        byte[] archive = CKeyedArchiver.archive(packet);
        peer.getOutputStream().write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(archive.length).array());
        peer.getOutputStream().write(archive);
    }

    /**
     * Arguments alternate between a key string and a value; an odd count fails with an index error
     * on the missing value.
     */
    private static CFDictionary dict(Object... keysAndValues) {
        CFDictionary dict = new CFDictionary();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            dict.insert(new CFStringBaseT((String) keysAndValues[i]), (CFBaseTypes) keysAndValues[i + 1]);
        }
        return dict;
    }

    private static CFArray array(CFBaseTypes item) {
        CFArray array = new CFArray();
        array.push(item);
        return array;
    }

    /**
     * The class runs in Robolectric's NATIVE graphics mode, which lets this encode real PNG bytes
     * whose decoded size the tests can check.
     */
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
