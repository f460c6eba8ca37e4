/*
 * Robolectric tests of VirtualScreenActivity with native graphics. The static
 * ConnectionActivity.ccMngr is replaced by a stub transport whose sendData keeps every outgoing
 * message in sent. Frames go straight into the data channel manager through feed(), which prepends
 * the 13-byte frame header, and drawn() reads back the painted colour of a desktop pixel. Messages
 * the activity sends are read back by lastSent(), which unarchives the newest entry in sent so
 * tests can check its method name and parameters. setUp installs the stub and opens the data
 * channel before it builds the activity.
 */
package com.norteza.VirtualScreenDisplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.norteza.ConnectionChannelManager.ConnectionChannelManager;
import com.norteza.CoreFoundation.CFCustomClass;
import com.norteza.CoreFoundation.CFDictionary;
import com.norteza.CoreFoundation.CFNumber;
import com.norteza.CoreFoundation.CKeyedArchiver;
import com.norteza.CoreFoundation.CMSMMessagePacket;
import com.norteza.CoreFoundation.CNSSet;
import com.norteza.DataChannelManager.DataChannelManager;
import com.norteza.ServerInteractionManager.BaseChannelManager;
import com.norteza.ServerInteractionManager.WindowsManager;
import com.norteza.events.MessageEvent;
import com.norteza.virtualscreen.R;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The virtual screen over a control transport that keeps what it would send to the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VirtualScreenActivityTest {

    /**
     * Every byte array passed to the stub's sendData, in order. lastSent reads the last entry.
     */
    private final List<byte[]> sent = new ArrayList<byte[]>();
    /**
     * The data channel manager opened in setUp. feed() hands frames to it directly.
     */
    private DataChannelManager dcm;
    private VirtualScreenActivity activity;
    private View view;

    @Before
    public void setUp() {
        // Every method except sendData is a no-op or reports success, so connecting never touches
        // a network and only control messages are kept.
        ConnectionActivity.ccMngr = new ConnectionChannelManager(new BaseChannelManager() {
            public boolean connectToPort(int port) { return true; }
            public void sendDataData(byte[] data) { }
            public void sendSignalData(byte[] data) { }
            public void stopProcesses() { }
            public boolean connectToServer(String address, int port) { return true; }
            public void sendData(byte[] bytes) { sent.add(bytes); }
            public void signalVirtualScreenShown() { }
        });
        // The data channel is opened with 1 and an empty callback before its manager is fetched.
        ConnectionActivity.ccMngr.connectDataChannel(1, manager -> { });
        dcm = ConnectionActivity.ccMngr.getDataChannelManager();
        activity = Robolectric.buildActivity(VirtualScreenActivity.class).setup().get();
        view = activity.findViewById(R.id.virtual_screen_view);
    }

    @After
    public void tearDown() {
        // EventBus.getDefault() is process-wide, so a subscriber left registered would receive
        // events posted in later tests.
        if (EventBus.getDefault().isRegistered(activity)) EventBus.getDefault().unregister(activity);
        // dcm is stopped only while it is still registered on the bus.
        if (EventBus.getDefault().isRegistered(dcm)) dcm.stop();
    }

    @Test
    public void pngThenRleThenLzjbFramesChangeTheDrawnPicture() {
        Bitmap red = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // A 4x2 all-red PNG fills the picture, so both opposite corners read red.
        feed(ScreenConstants.IMAGE_DATA_BMP, 4, 2, png.toByteArray());
        assertEquals(Color.RED, drawn(0, 0));
        assertEquals(Color.RED, drawn(3, 1));

        // skip 5 pixels, then 1 pixel of blue (bytes blue, green, red): desktop pixel (1, 1)
        feed(ScreenConstants.IMAGE_DATA_RLE, 4, 2, new byte[] {5, (byte) 0x80, 1, 0, (byte) 0xFF, 0, 0});
        // Run position 5 in a 4-wide picture is x = 5 % 4 = 1, y = 5 / 4 = 1. Its neighbours keep
        // the red of the earlier frame, so an RLE frame changes only the pixels its runs write.
        assertEquals(Color.BLUE, drawn(1, 1));
        assertEquals(Color.RED, drawn(0, 1));
        assertEquals(Color.RED, drawn(2, 1));

        // over 5000 bytes (padded with empty runs) take the bulk path: skip 2, 1 pixel of blue at (2, 0)
        byte[] big = new byte[5007];
        // Only the first 5 bytes are set and the rest stay zero. Position 2 is (2, 0), and (1, 1)
        // keeps the blue from the previous RLE frame.
        System.arraycopy(new byte[] {2, (byte) 0x80, 1, 0, (byte) 0xFF}, 0, big, 0, 5);
        feed(ScreenConstants.IMAGE_DATA_RLE, 4, 2, big);
        assertEquals(Color.BLUE, drawn(2, 0));
        assertEquals(Color.BLUE, drawn(1, 1));
        assertEquals(Color.RED, drawn(3, 0));

        // LZJB groups of literals (copy map 0, 8 bytes): every pixel R, G, B, A = 0, 0, FF, FF
        byte[] lzjb = new byte[36];
        // The 36 bytes are 4 groups of 9. Bytes 2 and 3 of every 4-byte pixel get FF, and data
        // byte i sits in group i / 8 after that group's map byte: for example, i = 10 lands at 9 +
        // 1 + 2 = 12.
        for (int i = 0; i < 32; i++) if (i % 4 >= 2) lzjb[i / 8 * 9 + 1 + i % 8] = (byte) 0xFF;
        feed(ScreenConstants.IMAGE_DATA_PIXELS_ARRAY, 4, 2, lzjb);
        assertEquals(Color.BLUE, drawn(0, 0));
        assertEquals(Color.BLUE, drawn(3, 1));
    }

    @Test
    public void tapReachesTheServerAsATouchAtTheDesktopPosition() {
        Bitmap desktop = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        desktop.compress(Bitmap.CompressFormat.PNG, 100, png);
        // A 400x200 desktop picture. A tap at a quarter of the view's width and three quarters of
        // its height should map to desktop (100, 150).
        feed(ScreenConstants.IMAGE_DATA_BMP, 400, 200, png.toByteArray());

        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                view.getWidth() / 4f, view.getHeight() * 3 / 4f, 0));

        CMSMMessagePacket packet = lastSent();
        assertEquals("touchEvent", packet.getMethodName());
        // The touch set sits in the parameter's _touchesDuringEvent object. Its first member
        // carries _x and _y, which are checked to within half a pixel.
        CFDictionary touches = packet.getParam().customClass().getClassDictionary()
                .getObjectForKey("_touchesDuringEvent").customClass().getClassDictionary();
        CFCustomClass touch = touches.getArrayForKey(CNSSet.objects).nativeArray().get(0).customClass();
        assertEquals(100f, ((CFNumber) touch.getClassDictionary().getObjectForKey("_x")).getAsFloat(), 0.5f);
        assertEquals(150f, ((CFNumber) touch.getClassDictionary().getObjectForKey("_y")).getAsFloat(), 0.5f);
    }

    @Test
    public void typedKeysReachTheServerAsKeyboardEvents() {
        // lastKey returns {value, specialValue}. A letter sends its character with special value
        // 0, while DEL and ENTER send value 0 with special values 1 and 2.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertArrayEquals(new int[] {'a', 0}, lastKey());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertArrayEquals(new int[] {0, 1}, lastKey());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertArrayEquals(new int[] {0, 2}, lastKey());
    }

    @Test
    public void applicationFromTheQuickPanelStartsOnTheServer() {
        // Opening the quick panel first asks the server for its application list.
        shadowOf(activity).clickMenuItem(ScreenConstants.START_APPLICATION_MENU_ID);
        assertEquals("applicationsList", lastSent().getMethodName());
        final WindowsManager.IAppContainer editor = new WindowsManager.IAppContainer() {
            public String getId() { return "app1"; }
            public String getName() { return "Editor"; }
            public Bitmap getIcon() { return null; }
            public String getAppDir() { return "/usr/bin"; }
            public String getCmdLine() { return "editor"; }
            public WindowsManager.IWindowContainer[] getWindows() { return new WindowsManager.IWindowContainer[0]; }
        };
        // Plays the server's answer: one group, Office, holding one application, Editor.
        VirtualScreenActivity.updateApplications(new WindowsManager.IGroupContainer[] {new WindowsManager.IGroupContainer() {
            public String getName() { return "Office"; }
            public WindowsManager.IAppContainer[] getApplications() { return new WindowsManager.IAppContainer[] {editor}; }
        }});
        // Runs whatever updateApplications posted to the main looper before the panel is
        // inspected.
        ShadowLooper.idleMainLooper();

        // The editor's entry is reached as child 0 of child 1 of the panel's first child. Clicking
        // it must send startApplication and hide the panel.
        ViewGroup panel = (ViewGroup) activity.findViewById(R.id.virtual_screen_applications);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ((ViewGroup) ((ViewGroup) panel.getChildAt(0)).getChildAt(1)).getChildAt(0).performClick();
        assertEquals("startApplication", lastSent().getMethodName());
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void connectionDropReturnsToTheConnectionScreen() {
        // One error event posted on the default EventBus must send disconnect, start the
        // connection screen and finish this activity.
        EventBus.getDefault().post(new MessageEvent(ScreenConstants.HANDLE_ERROR_ON_MAIN_SCR));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("disconnect", lastSent().getMethodName());
    }

    private void feed(int type, int width, int height, byte[] image) {
        // The 13-byte little-endian header holds the int 13, width, height and the type byte; the
        // image bytes follow, and the full frame length is passed with it.
        byte[] frame = ByteBuffer.allocate(13 + image.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(13).putInt(width).putInt(height).put((byte) type).put(image).array();
        dcm.OnVideoDataAvailable(frame.length, frame);
    }

    /** The colour drawn for pixel (x, y) of the 4x2 desktop picture. */
    private int drawn(int x, int y) {
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        // Samples the centre of cell (x, y) with the view split into a 4x2 grid. For x = 1 the
        // column is 3/8 of the width, and for y = 1 the row is 3/4 of the height.
        return screen.getPixel((2 * x + 1) * view.getWidth() / 8, (2 * y + 1) * view.getHeight() / 4);
    }

    private int[] lastKey() {
        CMSMMessagePacket packet = lastSent();
        assertEquals("keyboardEvent", packet.getMethodName());
        CFDictionary key = packet.getParam().customClass().getClassDictionary();
        return new int[] {key.getIntForKey("value"), key.getIntForKey("specialValue")};
    }

    private CMSMMessagePacket lastSent() {
        // Only the newest message is read, and this throws if nothing has been sent yet.
        byte[] message = sent.get(sent.size() - 1);
        CMSMMessagePacket packet = new CMSMMessagePacket();
        // Each sent message is unarchived from offset 4 onward, leaving out its first four bytes.
        packet.initWithCustomClass(CKeyedArchiver.unarchive(message, 4, message.length - 4).customClass());
        return packet;
    }
}
