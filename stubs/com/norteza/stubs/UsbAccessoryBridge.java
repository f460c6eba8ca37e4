package com.norteza.stubs;

import com.norteza.CoreFoundation.CFBaseTypes;
import com.norteza.CoreFoundation.CFDictionary;
import com.norteza.CoreFoundation.CFNumber;
import com.norteza.CoreFoundation.CFStringBaseT;
import com.norteza.CoreFoundation.CKeyedArchiver;
import com.norteza.CoreFoundation.CMSMMessagePacket;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * STAND-IN for the desktop's USB side (not part of the app). It makes a raw pseudo-terminal pair
 * with socat, ACCESSORY (the phone's end: PhoneStandIn's "usb ACCESSORY" hands it to the app as
 * the attached accessory) and ACCESSORY.desktop (its own end), and carries the USB packet stream
 * (12-byte little-endian header: int 1, int type, int payload length; 100 control, 101 video,
 * 102 signal) between it and the stand-in desktop server's TCP ports on 127.0.0.1, so that
 * DesktopServerStub serves a USB session unchanged:
 * - control messages both ways (TCP side: 4-byte little-endian length + message);
 * - when the server names its video port, the bridge opens it and sends its frames as type 101;
 * - when it names its audio port, the bridge carries the sound to the phone's USB sound socket
 *   (127.0.0.1:53424, AudioChannel.createUsbSocket) and names that port to the phone instead.
 * Each "requestAccess" from the phone starts a new session; when the server closes, a zero-length
 * control packet tells the phone. The phone reads one packet per read (a USB transfer), which a
 * pty does not keep, so a packet goes to the phone only after it has read the one before.
 * If the phone stand-in quits in the middle of a session, start the bridge again too (a packet
 * may be left unread on the accessory).
 * Start: UsbAccessoryBridge ACCESSORY CONTROL-PORT
 */
public class UsbAccessoryBridge {

    private static final int CONTROL = 100;
    private static final int VIDEO = 101;
    private static final int SIGNAL = 102;
    private static final int USB_SOUND_PORT = 53424;

    private final int controlPort;
    private final OutputStream toPhone;
    private final DataInputStream fromPhone;
    /** The phone's end, opened only to see how many bytes it has not read yet. */
    private final FileInputStream phoneQueue;
    private Session session;

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: UsbAccessoryBridge ACCESSORY CONTROL-PORT");
            System.exit(2);
        }
        File phoneEnd = new File(args[0]).getAbsoluteFile();
        File desktopEnd = new File(phoneEnd.getPath() + ".desktop");
        final Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + phoneEnd,
                "pty,raw,echo=0,link=" + desktopEnd).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        for (int i = 0; i < 100 && !(phoneEnd.exists() && desktopEnd.exists()); i++) {
            Thread.sleep(50);
        }
        new UsbAccessoryBridge(phoneEnd, desktopEnd, Integer.parseInt(args[1])).run();
    }

    UsbAccessoryBridge(File phoneEnd, File desktopEnd, int controlPort) throws IOException {
        this.controlPort = controlPort;
        RandomAccessFile end = new RandomAccessFile(desktopEnd, "rw");
        toPhone = new FileOutputStream(end.getFD());
        fromPhone = new DataInputStream(new FileInputStream(end.getFD()));
        phoneQueue = new FileInputStream(new RandomAccessFile(phoneEnd, "r").getFD());
        System.out.println("USB accessory for the phone: " + phoneEnd + " (desktop server on 127.0.0.1:" + controlPort + ")");
    }

    /** Carries the phone's packets to the server. */
    private void run() throws IOException {
        while (true) {
            ByteBuffer header = ByteBuffer.wrap(readFully(fromPhone, 12)).order(ByteOrder.LITTLE_ENDIAN);
            int type = header.getInt(4);
            byte[] payload = readFully(fromPhone, header.getInt(8));
            String method = type == CONTROL ? method(payload) : null;
            if ("requestAccess".equals(method)) {
                startSession();
            }
            Session s = session;
            if (s == null) {
                continue;
            }
            try {
                if (type == CONTROL) {
                    s.control.getOutputStream().write(framed(payload));
                    if ("disconnect".equals(method)) {
                        endSession(s);
                    }
                } else if (type == VIDEO && s.video != null) {
                    s.video.getOutputStream().write(framed(payload));
                } else if (type == SIGNAL) {
                    s.control.getOutputStream().write(payload);
                }
            } catch (IOException e) {
                System.out.println("Can't send to the server: " + e);
            }
        }
    }

    private synchronized void startSession() {
        if (session != null) {
            endSession(session);
        }
        try {
            session = new Session(new Socket("127.0.0.1", controlPort));
            System.out.println("Session started");
        } catch (IOException e) {
            session = null;
            System.out.println("Desktop server not reachable on 127.0.0.1:" + controlPort + ": " + e);
            toPhone(CONTROL, new byte[0], null);
        }
    }

    private synchronized void endSession(Session s) {
        s.close();
        if (session == s) {
            session = null;
        }
    }

    /**
     * One packet to the phone, once it has read the one before (its reader may wait a while, for
     * the virtual screen to be shown). False when the session it belongs to has ended.
     */
    private boolean toPhone(int type, byte[] payload, Session from) {
        synchronized (toPhone) {
            try {
                while (phoneQueue.available() > 0 && (from == null || !from.closed)) {
                    Thread.sleep(1);
                }
                if (from != null && from.closed) {
                    return false;
                }
                ByteBuffer packet = ByteBuffer.allocate(12 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
                packet.putInt(1).putInt(type).putInt(payload.length).put(payload);
                toPhone.write(packet.array());
                // socat moves it to the phone's end meanwhile
                Thread.sleep(5);
                return true;
            } catch (IOException | InterruptedException e) {
                System.out.println("Can't write to the accessory: " + e);
                return false;
            }
        }
    }

    private static byte[] framed(byte[] payload) {
        return ByteBuffer.allocate(4 + payload.length).order(ByteOrder.LITTLE_ENDIAN).putInt(payload.length).put(payload).array();
    }

    private static byte[] readFully(DataInputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    private static int readLength(DataInputStream in) throws IOException {
        return ByteBuffer.wrap(readFully(in, 4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * The fields of a message packet, read from the archive as DesktopServerStub reads them
     * (CMSMMessagePacket.initWithCustomClass logs through android.util.Log, not in a plain JVM).
     */
    private static CFDictionary fields(byte[] archive) {
        CFBaseTypes root;
        try {
            root = CKeyedArchiver.unarchive(archive, 0, archive.length);
        } catch (LinkageError e) { // its error path logs through android.util.Log
            root = null;
        }
        return root == null || root.getType() != CFBaseTypes.CFTypeID.kClassType ? null : root.customClass().getClassDictionary();
    }

    private static String method(byte[] archive) {
        CFDictionary fields = fields(archive);
        return fields == null ? null : fields.getStringForKey("nameMethod");
    }

    /** The sockets of one session with the desktop server. */
    private class Session {
        final Socket control;
        volatile Socket video;
        volatile Socket sound;
        volatile boolean closed;

        Session(Socket control) {
            this.control = control;
            new Thread(this::controlToPhone, "control").start();
        }

        private void controlToPhone() {
            try {
                DataInputStream in = new DataInputStream(control.getInputStream());
                while (true) {
                    byte[] message = readFully(in, readLength(in));
                    String method = method(message);
                    if ("videoServicePort".equals(method)) {
                        video = new Socket("127.0.0.1", port(message));
                        new Thread(this::videoToPhone, "video").start();
                    } else if ("audioServicePort".equals(method)) {
                        final int port = port(message);
                        new Thread(() -> sound(port), "sound").start();
                        // over USB the desktop sends its sound to the phone's own socket
                        message = CKeyedArchiver.archive(new CMSMMessagePacket(CMSMMessagePacket.MSMMessageType.MSMMessageTypeSend,
                                new CFStringBaseT("audioServicePort"), new CFNumber(USB_SOUND_PORT)));
                    }
                    if (!toPhone(CONTROL, message, this)) {
                        break;
                    }
                }
            } catch (IOException e) {
                if (!closed) {
                    System.out.println("The desktop server closed the session");
                    toPhone(CONTROL, new byte[0], this);
                }
            }
            endSession(this);
        }

        private void videoToPhone() {
            try {
                DataInputStream in = new DataInputStream(video.getInputStream());
                boolean sent = true;
                while (sent) {
                    sent = toPhone(VIDEO, readFully(in, readLength(in)), this);
                }
            } catch (IOException e) {
                // the session ended
            }
        }

        private void sound(int port) {
            try (Socket from = new Socket("127.0.0.1", port); Socket to = new Socket("127.0.0.1", USB_SOUND_PORT)) {
                sound = to;
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while (!closed && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                if (!closed) {
                    System.out.println("Sound: " + e);
                }
            }
        }

        private int port(byte[] message) {
            return (int) fields(message).getObjectForKey("paramObject").number().getAsInt64();
        }

        void close() {
            closed = true;
            for (Socket s : new Socket[] { control, video, sound }) {
                try {
                    if (s != null) {
                        s.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }
    }
}
