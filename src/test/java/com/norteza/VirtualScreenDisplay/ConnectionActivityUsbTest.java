/*
 * USB tests in which the test plays the desktop. startSession() links two pseudo-terminals with
 * socat, keeps the desktop end, and walks the phone through accessory discovery, the requestAccess
 * handshake and the video port message until VirtualScreenActivity is started. Bytes go to the
 * phone as packets built by packet(). A reader thread parses the phone's packets and queues each
 * control method name, and expect() waits for those names in order. The socat process, the static
 * connection manager and the audio channel are shared state, so close() resets all of them after
 * each test.
 */
package com.norteza.VirtualScreenDisplay;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norteza.Audio.AudioChannel;
import com.norteza.ConnectionChannelManager.ConnectionChannelManager;
import com.norteza.ServerInteractionManager.TCPChannelManager;
import com.norteza.CoreFoundation.CFArray;
import com.norteza.CoreFoundation.CFBaseTypes;
import com.norteza.CoreFoundation.CFData;
import com.norteza.CoreFoundation.CFDictionary;
import com.norteza.CoreFoundation.CFNull;
import com.norteza.CoreFoundation.CFNumber;
import com.norteza.CoreFoundation.CFStringBaseT;
import com.norteza.CoreFoundation.CKeyedArchiver;
import com.norteza.CoreFoundation.CMSMMessagePacket;
import com.norteza.virtualscreen.R;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Connecting over USB: the test is the desktop on the other end of a socat pty pair (the accessory file). */
@RunWith(RobolectricTestRunner.class)
public class ConnectionActivityUsbTest {

    /**
     * The socat process joining the two pseudo-terminals. It stays null in tests that never start
     * a session.
     */
    private Process socat;
    /**
     * Write side of the desktop end. Bytes written here arrive at the phone's end of the pty pair.
     */
    private OutputStream toPhone;
    /**
     * Method names of the control messages the phone sent. The reader thread in startSession fills
     * it and expect() drains it.
     */
    private final BlockingQueue<String> fromPhone = new LinkedBlockingQueue<String>();
    private ActivityController<ConnectionActivity> connection;

    @After
    public void close() {
        // Disconnects the session, then installs a fresh TCP-based manager, so the USB connection
        // state does not carry into the next test.
        ConnectionActivity.ccMngr.disconnect();
        ConnectionActivity.ccMngr = new ConnectionChannelManager(new TCPChannelManager());
        connection.pause().stop().destroy();
        // The audio channel is a shared instance, so its processes are stopped here as well.
        AudioChannel.getInstance().stopProcesses();
        if (socat != null) {
            socat.destroy();
        }
    }

    @Test
    public void connectsOverUsbShowsThePictureAndSendsTouches() throws Exception {
        ActivityController<VirtualScreenActivity> session = startSession();
        VirtualScreenActivity screen = session.get();
        // responceWithObject is private, so it is reached through reflection to turn a request
        // packet into the desktop's answer carrying an object.
        Method respond = CMSMMessagePacket.class.getDeclaredMethod("responceWithObject", CFBaseTypes.class);
        respond.setAccessible(true);

        // a red picture as the video packet
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // The 13-byte little-endian frame header: the int 13 (equal to the header's byte count),
        // width 8, height 8 and the image type byte. The PNG bytes follow it.
        frame.write(ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).putInt(13).putInt(8).putInt(8).put((byte) ScreenConstants.IMAGE_DATA_BMP).array());
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        red.compress(Bitmap.CompressFormat.PNG, 100, frame);
        // Type 101 carries picture frames, and the phone answers each one with a frameReceived
        // control message.
        send(101, frame.toByteArray());
        expect("frameReceived");
        final View view = screen.findViewById(R.id.virtual_screen_view);
        // Each round draws the view into a bitmap and checks its centre pixel, until the decoded
        // red frame has been painted.
        idleUntil(() -> {
            Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(shot));
            return shot.getPixel(view.getWidth() / 2, view.getHeight() / 2) == Color.RED;
        });

        long now = SystemClock.uptimeMillis();
        // A press at (10, 10) in view coordinates, which the phone must report as a touchEvent.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        expect("touchEvent");

        // with the windows screen in front, frames keep coming and the window list is still read
        session.pause();
        // Building the windows screen while the session is paused makes the phone ask for
        // windowsList.
        ListView windows = (ListView) Robolectric.buildActivity(WindowsManagementActivity.class).setup().get().findViewById(R.id.app_list);
        expect("windowsList");
        // Two more frames must each still be acknowledged while the virtual screen is paused.
        for (int i = 0; i < 2; i++) {
            send(101, frame.toByteArray());
            expect("frameReceived");
        }
        // The answer is an array with one app, Editor, whose windows array holds one window with
        // id w1, name Untitled and a PNG icon.
        CFDictionary window = new CFDictionary();
        window.insert(new CFStringBaseT("id"), new CFStringBaseT("w1"));
        window.insert(new CFStringBaseT("name"), new CFStringBaseT("Untitled"));
        ByteArrayOutputStream icon = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, icon);
        window.insert(new CFStringBaseT("icon"), new CFData(icon.toByteArray()));
        CFArray windowList = new CFArray();
        windowList.push(window);
        CFDictionary app = new CFDictionary();
        app.insert(new CFStringBaseT("name"), new CFStringBaseT("Editor"));
        app.insert(new CFStringBaseT("windows"), windowList);
        CFArray apps = new CFArray();
        apps.push(app);
        // A windowsList request packet is turned into its answer by respond, then archived and
        // sent as a type 100 control packet.
        CMSMMessagePacket windowsAnswer = new CMSMMessagePacket(CMSMMessagePacket.MSMMessageType.MSMMessageTypeRequest,
                new CFStringBaseT("windowsList"), CFNull.NULL());
        respond.invoke(windowsAnswer, apps);
        send(100, CKeyedArchiver.archive(windowsAnswer));
        // The list fills on the main looper, so it is polled until its single row appears.
        idleUntil(() -> windows.getAdapter().getCount() == 1);
        assertEquals("Untitled", ((TextView) windows.getAdapter().getView(0, null, windows).findViewById(R.id.window_name)).getText().toString());
    }

    @Test
    public void readsAPacketThatStartsInTheReadOfTheOneBefore() throws Exception {
        startSession();
        // The payload is only a frame header with IMAGE_DATA_EMPTY, so each packet is 12 + 13 = 25
        // bytes.
        byte[] empty = packet(101, ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).putInt(13).putInt(8).putInt(8).put((byte) ScreenConstants.IMAGE_DATA_EMPTY).array());
        // Both copies go out in one 50-byte write, so the second packet starts inside bytes the
        // phone receives together with the first. Two frameReceived answers show that both were
        // parsed.
        toPhone.write(ByteBuffer.allocate(2 * empty.length).put(empty).put(empty).array());
        expect("frameReceived");
        expect("frameReceived");
    }

    @Test
    public void aPacketOverTheLimitEndsTheSessionAtItsHeader() throws Exception {
        VirtualScreenActivity screen = startSession().get();
        // Only a header is written: 1, type 101 and a declared length of 10000001, with no payload
        // after it. The session must end from the header alone.
        toPhone.write(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(101).putInt(10000001).array());
        idleUntil(screen::isFinishing);
    }

    /** The accessory, the handshake and the virtual screen, as the user connects over USB. */
    private ActivityController<VirtualScreenActivity> startSession() throws Exception {
        // Robolectric's temp directory holds both pty links: desktop for the test and
        // usb-accessory-file for the phone.
        Path dir = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory");
        Path desktop = dir.resolve("desktop");
        Path phone = dir.resolve("usb-accessory-file");
        // raw,echo=0 keeps each pty from altering or echoing the binary packets.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + phone, "pty,raw,echo=0,link=" + desktop).start();
        // socat creates the links some time after it starts, so they are waited for before the
        // desktop end is opened.
        idleUntil(() -> Files.exists(desktop) && Files.exists(phone));
        // A single read-write descriptor on the desktop end serves both the output stream and the
        // reader's input stream.
        RandomAccessFile end = new RandomAccessFile(desktop.toFile(), "rw");
        toPhone = new FileOutputStream(end.getFD());
        final DataInputStream in = new DataInputStream(new FileInputStream(end.getFD()));
        // Any exception, such as the EOFException readFully throws when the stream ends, stops
        // this reader thread quietly.
        new Thread(() -> {
            try {
                while (true) {
                    // Reads the 12-byte header, takes the little-endian length at offset 8, then
                    // reads exactly that many payload bytes.
                    byte[] packet = read(in, ByteBuffer.wrap(read(in, 12)).order(ByteOrder.LITTLE_ENDIAN).getInt(8));
                    // The payload is unarchived, and only the nameMethod string from its class
                    // dictionary is queued.
                    fromPhone.add(CKeyedArchiver.unarchive(packet, 0, packet.length).customClass()
                            .getClassDictionary().getStringForKey("nameMethod"));
                }
            } catch (Exception ended) {
            }
        }).start();
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The UsbAccessory arguments are manufacturer, model, description, version, URI and
        // serial. The list row shows the model, Desk.
        shadowOf(usb).setAttachedUsbAccessory(new UsbAccessory("Maker", "Desk", "desktop", "1", null, (String) null));

        connection = Robolectric.buildActivity(ConnectionActivity.class).setup();
        ConnectionActivity a = connection.get();
        // With an accessory attached, the USB status line is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.usb_status).getVisibility());
        ListView list = (ListView) a.findViewById(R.id.server_list);
        assertEquals("Desk", list.getAdapter().getItem(0).toString());
        // Tapping the accessory row makes the phone send requestAccess over the pty.
        list.performItemClick(null, 0, 0);
        expect("requestAccess");

        // The handshake answer carries a dictionary whose hostName is desk.
        CFDictionary info = new CFDictionary();
        info.insert(new CFStringBaseT("hostName"), new CFStringBaseT("desk"));
        CMSMMessagePacket answer = new CMSMMessagePacket(CMSMMessagePacket.MSMMessageType.MSMMessageTypeRequest,
                new CFStringBaseT("requestAccess"), CFNull.NULL());
        Method respond = CMSMMessagePacket.class.getDeclaredMethod("responceWithObject", CFBaseTypes.class);
        respond.setAccessible(true);
        respond.invoke(answer, info);
        send(100, CKeyedArchiver.archive(answer));
        // Once the handshake is done, a videoServicePort message carrying the number 1 is what
        // leads to the virtual screen being started.
        idleUntil(() -> ConnectionActivity.ccMngr.isHandshakeDone());
        send(100, CKeyedArchiver.archive(new CMSMMessagePacket(CMSMMessagePacket.MSMMessageType.MSMMessageTypeSend,
                new CFStringBaseT("videoServicePort"), new CFNumber(1L))));
        // peekNextStartedActivity does not consume the intent. getNextStartedActivity then takes
        // it, and it is used to build the returned VirtualScreenActivity.
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(VirtualScreenActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(VirtualScreenActivity.class, started).setup();
    }

    @Test
    public void withoutAnAccessoryTheScreenSaysSo() {
        // No accessory is attached in this test, so the status line must be visible with the
        // no-accessory message.
        connection = Robolectric.buildActivity(ConnectionActivity.class).setup();
        TextView status = (TextView) connection.get().findViewById(R.id.usb_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(connection.get().getString(R.string.usb_no_accessory_msg), status.getText().toString());
    }

    /** Waits for the phone's control message of that name, skipping others. */
    private void expect(String method) throws InterruptedException {
        String got;
        do {
            // Waits up to 10 seconds for each message. Names that do not match are dropped, so a
            // skipped message cannot be expected later.
            got = fromPhone.poll(10, TimeUnit.SECONDS);
        } while (got != null && !got.equals(method));
        // After a timeout, got is null and the assertion fails.
        assertEquals(method, got);
    }

    private void send(int type, byte[] payload) throws Exception {
        toPhone.write(packet(type, payload));
    }

    /** int 1, type, length (little-endian), payload */
    private static byte[] packet(int type, byte[] payload) {
        // For example, a 13-byte payload gives a 25-byte packet.
        return ByteBuffer.allocate(12 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(1).putInt(type).putInt(payload.length).put(payload).array();
    }

    private static byte[] read(DataInputStream in, int length) throws Exception {
        byte[] bytes = new byte[length];
        // Blocks until length bytes have arrived, and throws EOFException if the stream ends
        // first.
        in.readFully(bytes);
        return bytes;
    }

    private static void idleUntil(Callable<Boolean> cond) throws Exception {
        // Up to 100 rounds of 100 ms looper time plus a 100 ms sleep, about 10 seconds, followed
        // by one last check that fails the test if cond is still false.
        for (int i = 0; i < 100 && !cond.call(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(cond.call());
    }
}
