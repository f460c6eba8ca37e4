package com.norteza.stubs;

import com.norteza.ConnectionChannelManager.ServerInfo;
import com.norteza.CoreFoundation.CFArray;
import com.norteza.CoreFoundation.CFBaseTypes;
import com.norteza.CoreFoundation.CFCustomClass;
import com.norteza.CoreFoundation.CFData;
import com.norteza.CoreFoundation.CFDictionary;
import com.norteza.CoreFoundation.CFNull;
import com.norteza.CoreFoundation.CFNumber;
import com.norteza.CoreFoundation.CFStringBaseT;
import com.norteza.CoreFoundation.CKeyedArchiver;
import com.norteza.CoreFoundation.CMSMMessagePacket;
import com.norteza.CoreFoundation.CNSDictionary;
import com.norteza.CoreFoundation.CNSSet;
import com.norteza.CoreFoundation.MSMTouchObject;
import com.norteza.GlobalCommunicationStructures.KeyboardEventStructure;
import com.norteza.GlobalCommunicationStructures.MSMTouchEvent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * STAND-IN for the desktop server host program, for runs and tests on machines that lack it. It is
 * not the real server. Everything binds to 127.0.0.1 only. It registers
 * _msm_video_control_service._tcp.local. (TXT "os", "hosttype") under the name given, answers the
 * control messages of the protocol (4-byte little-endian length + keyed archive of a
 * MSMMessagePacket, written and read with the app's CoreFoundation classes), streams a picture it
 * draws on the video port in the chosen image type (one frame per frameReceived), streams a tone
 * (16-bit stereo PCM, 24000 Hz) on the audio port, and prints every touch, key, start and move it
 * receives.
 *
 * Usage: DesktopServerStub [--name Desk] [--port 47001] [--type png|rle|lzjb|vp8old|vp8|h264]
 *        [--os win|mac] [--hosttype desktop|notebook] [--deny] [--size WxH] [--fps 10]
 *        [--apps FILE] [--app "Group;Application;appDir;cmdLine;Window 1,Window 2"]...
 * An application line (in FILE, one per line, or after --app) is group;name;appDir;cmdLine;windows.
 */
public class DesktopServerStub {

    static final String SERVICE_TYPE = "_msm_video_control_service._tcp.local.";

    String name = "Desk";
    int port = 47001;
    String type = "png";
    String os = "win";
    String hostType = "desktop";
    boolean deny;
    int width, height;
    int fps = 10;
    final List<App> apps = new ArrayList<>();
    private int windowCount;

    static class App {
        String group, id, name, appDir, cmdLine;
        final Map<String, String> windows = new LinkedHashMap<>(); // id -> name
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        final DesktopServerStub stub = new DesktopServerStub();
        stub.parse(args);
        stub.run();
    }

    void parse(String[] args) throws IOException {
        final List<String> appLines = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            final String a = args[i];
            final String v = a.equals("--deny") ? null : args[++i];
            switch (a) {
                case "--name": name = v; break;
                case "--port": port = Integer.parseInt(v); break;
                case "--type": type = v; break;
                case "--os": os = v; break;
                case "--hosttype": hostType = v; break;
                case "--deny": deny = true; break;
                case "--fps": fps = Integer.parseInt(v); break;
                case "--size":
                    width = Integer.parseInt(v.substring(0, v.indexOf('x')));
                    height = Integer.parseInt(v.substring(v.indexOf('x') + 1));
                    break;
                case "--apps": appLines.addAll(Files.readAllLines(new File(v).toPath(), StandardCharsets.UTF_8)); break;
                case "--app": appLines.add(v); break;
                default: throw new IllegalArgumentException("unknown option " + a);
            }
        }
        if (!type.matches("png|rle|lzjb|vp8old|vp8|h264")) {
            throw new IllegalArgumentException("--type must be png, rle, lzjb, vp8old, vp8 or h264");
        }
        if (appLines.isEmpty()) {
            appLines.add("Office;Text Editor;/usr/bin;editor;Notes.txt");
            appLines.add("Tools;Terminal;/usr/bin;terminal;");
            appLines.add("Tools;Calculator;/usr/bin;calculator;");
        }
        for (String line : appLines) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            final String[] f = (line + ";;;;").split(";", -1);
            final App app = new App();
            app.group = f[0].trim();
            app.name = f[1].trim();
            app.appDir = f[2].trim();
            app.cmdLine = f[3].trim();
            app.id = "app" + (apps.size() + 1);
            for (String w : f[4].split(",")) {
                if (!w.trim().isEmpty()) app.windows.put("win" + (++windowCount), w.trim());
            }
            apps.add(app);
        }
    }

    void run() throws IOException {
        final InetAddress loopback = InetAddress.getByName("127.0.0.1");
        final ServerSocket control = new ServerSocket(port, 10, loopback);
        final Map<String, String> txt = new HashMap<>();
        txt.put("os", os);
        txt.put("hosttype", hostType);
        final JmDNS jmdns = JmDNS.create(loopback, name);
        jmdns.registerService(ServiceInfo.create(SERVICE_TYPE, name, control.getLocalPort(), 0, 0, txt));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            jmdns.unregisterAllServices();
            try {
                jmdns.close();
            } catch (IOException ignored) {
            }
        }));
        log("desktop server stand-in '" + name + "' on 127.0.0.1:" + control.getLocalPort() + " type " + type
                + (deny ? " (refusing access)" : ""));
        while (true) {
            final Socket s = control.accept();
            new Thread(() -> new Session(s).run(), "session-" + s.getPort()).start();
        }
    }

    static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** One control connection, with its own video and audio ports. */
    class Session {
        private final Socket socket;
        private OutputStream out;
        private final Semaphore frameReceived = new Semaphore(0);
        private volatile boolean closed;
        private final List<ServerSocket> listeners = new ArrayList<>();

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            log("client connected from " + socket.getRemoteSocketAddress());
            try {
                out = socket.getOutputStream();
                final DataInputStream in = new DataInputStream(socket.getInputStream());
                final byte[] lenBytes = new byte[4];
                while (!closed) {
                    in.readFully(lenBytes);
                    final int len = ByteBuffer.wrap(lenBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    final byte[] body = new byte[len];
                    in.readFully(body);
                    CFBaseTypes root;
                    try {
                        root = CKeyedArchiver.unarchive(body, 0, len);
                    } catch (LinkageError e) { // its error path logs through android.util.Log
                        root = null;
                    }
                    if (root == null || root.getType() != CFBaseTypes.CFTypeID.kClassType) {
                        log("unreadable message of " + len + " bytes");
                        continue;
                    }
                    try {
                        handle(root.customClass());
                    } catch (RuntimeException e) {
                        log("cannot handle message " + root + ": " + e);
                    }
                }
            } catch (IOException e) {
                // the client closed the connection
            } finally {
                close();
                log("client disconnected");
            }
        }

        private void close() {
            closed = true;
            frameReceived.release();
            try {
                socket.close();
                synchronized (listeners) {
                    for (ServerSocket l : listeners) l.close();
                }
            } catch (IOException ignored) {
            }
        }

        /*
         * The packet's fields are read from the archive here rather than through
         * CMSMMessagePacket.initWithCustomClass: that one writes to android.util.Log, which only
         * works on Android or under Robolectric, not in this plain JVM.
         */
        private void handle(CFCustomClass message) throws IOException {
            final CFDictionary fields = message.getClassDictionary();
            final String method = fields.getStringForKey("nameMethod");
            final CFBaseTypes param = fields.getObjectForKey("paramObject");
            if (!message.IsTypeOf("MSMMessagePacket") || method == null || param == null) {
                log("not a message packet: " + message);
                return;
            }
            switch (method) {
                case "requestAccess":
                    requestAccess(method, param);
                    break;
                case "ping":
                    respond(method, param, param);
                    break;
                case "frameReceived":
                    frameReceived.release();
                    break;
                case "touchEvent":
                    log("touch: " + touch(param));
                    break;
                case "keyboardEvent":
                    log("key: " + key(param));
                    break;
                case "applicationsList":
                    respond(method, param, applicationsList());
                    break;
                case "windowsList":
                    respond(method, param, windowsList());
                    break;
                case "startApplication":
                    startApplication(param);
                    break;
                case "moveWindow":
                    final String id = param.getType() == CFBaseTypes.CFTypeID.kPlistString ? param.string().nativeStr() : String.valueOf(param);
                    log("move window " + id + " (" + windowName(id) + ")");
                    break;
                case "disconnect":
                    log("disconnect");
                    close();
                    break;
                default:
                    log("unknown message " + method + " " + param);
            }
        }

        private void requestAccess(String method, CFBaseTypes param) throws IOException {
            final CNSDictionary request = new CNSDictionary();
            if (param.getType() == CFBaseTypes.CFTypeID.kClassType) request.initWithCustomClass(param.customClass());
            final CFDictionary asked = request.getDict();
            log("requestAccess from " + asked.getStringForKey("deviceName") + " id " + asked.getStringForKey("deviceId")
                    + " client " + asked.getStringForKey("clientVersion") + " size " + asked.getIntForKey("width")
                    + "x" + asked.getIntForKey("height"));
            if (deny) {
                send("accessDenied", null);
                log("access denied");
                return;
            }
            int w = width > 0 ? width : asked.getIntForKey("width");
            int h = height > 0 ? height : asked.getIntForKey("height");
            if (w <= 0 || h <= 0 || w > 2048 || h > 2048) {
                w = 640;
                h = 480;
            }
            final StubFrames frames = new StubFrames(type, name, w, h);
            final ServerSocket video = listen();
            final ServerSocket audio = listen();
            respond(method, param, serverInfo());
            send("videoServicePort", new CFNumber(video.getLocalPort()));
            send("audioServicePort", new CFNumber(audio.getLocalPort()));
            send("cursorImage", new CFData(cursorPng()));
            log("access granted; video port " + video.getLocalPort() + " (" + frames.width() + "x" + frames.height()
                    + " " + type + "), audio port " + audio.getLocalPort());
            new Thread(() -> streamVideo(video, frames), "video").start();
            new Thread(() -> streamAudio(audio), "audio").start();
        }

        private ServerSocket listen() throws IOException {
            final ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            synchronized (listeners) {
                listeners.add(s);
            }
            return s;
        }

        private CFDictionary serverInfo() {
            final boolean mac = "mac".equals(os);
            final CFDictionary d = new CFDictionary();
            put(d, "userName", new CFStringBaseT(System.getProperty("user.name", "user")));
            put(d, "hostName", new CFStringBaseT(name));
            put(d, "operationSystem", new CFNumber(mac ? 1 : 0));
            put(d, "operationSystemName", new CFStringBaseT(mac ? "Mac OS X" : "Windows"));
            put(d, "operationSystemVersion", new CFStringBaseT(mac ? "10.15" : "10.0"));
            put(d, "physicalMemory", new CFNumber(Runtime.getRuntime().maxMemory() >> 20));
            put(d, "processorCount", new CFNumber(Runtime.getRuntime().availableProcessors()));
            put(d, "activeProcessorCount", new CFNumber(Runtime.getRuntime().availableProcessors()));
            final CFArray addresses = new CFArray();
            addresses.push(new CFStringBaseT("127.0.0.1"));
            put(d, "addresses", addresses);
            put(d, "serverVersion", new CFStringBaseT("1.0-stand-in"));
            put(d, "MSMHostTypeCaptureKey", new CFNumber(ServerInfo.HostType.MSMVirtualScreenCapture.ordinal()));
            put(d, "hostDataProtocolVersionKey", new CFStringBaseT(type.equals("vp8old") ? "1" : type.equals("vp8") ? "2" : "3"));
            return d;
        }

        /** Sends a message of type Send with the given parameter (null: none). */
        private void send(String method, CFBaseTypes param) throws IOException {
            final CMSMMessagePacket p = new CMSMMessagePacket(CMSMMessagePacket.MSMMessageType.MSMMessageTypeSend,
                    new CFStringBaseT(method), param == null ? CFNull.NULL() : param);
            write(CKeyedArchiver.archive(p));
        }

        /**
         * Sends the response to a request: the request packet turned into a Response with the
         * result, by the packet's own responceWithObject (package-private, hence reflection).
         */
        private void respond(String method, CFBaseTypes param, CFBaseTypes result) throws IOException {
            final CMSMMessagePacket p = new CMSMMessagePacket(CMSMMessagePacket.MSMMessageType.MSMMessageTypeRequest,
                    new CFStringBaseT(method), param);
            try {
                final Method response = CMSMMessagePacket.class.getDeclaredMethod("responceWithObject", CFBaseTypes.class);
                response.setAccessible(true);
                response.invoke(p, result);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            write(CKeyedArchiver.archive(p));
        }

        private void write(byte[] body) throws IOException {
            synchronized (this) {
                out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(body.length).array());
                out.write(body);
                out.flush();
            }
        }

        private void streamVideo(ServerSocket listener, StubFrames frames) {
            try (Socket s = listener.accept()) {
                s.setTcpNoDelay(true);
                final OutputStream video = s.getOutputStream();
                log("video channel connected");
                int sent = 0;
                while (!closed) {
                    final long start = System.currentTimeMillis();
                    final byte[] frame = frames.nextFrame();
                    video.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(frame.length).array());
                    video.write(frame);
                    video.flush();
                    if (++sent % 50 == 1) log("frame " + sent + " sent (" + frame.length + " bytes)");
                    // the next frame only after the client's frameReceived
                    while (!closed && !frameReceived.tryAcquire(1, TimeUnit.SECONDS)) { }
                    final long rest = 1000 / Math.max(1, fps) - (System.currentTimeMillis() - start);
                    if (rest > 0) Thread.sleep(rest);
                }
            } catch (IOException | InterruptedException e) {
                if (!closed) log("video channel closed: " + e.getMessage());
            }
        }

        private void streamAudio(ServerSocket listener) {
            try (Socket s = listener.accept()) {
                final OutputStream audio = s.getOutputStream();
                log("audio channel connected");
                final int rate = 24000, chunk = 1000; // frames per write: 4000 bytes
                final byte[] buf = new byte[chunk * 4];
                final long start = System.currentTimeMillis();
                long frame = 0;
                while (!closed) {
                    for (int i = 0; i < chunk; i++, frame++) {
                        final short v = (short) (6000 * Math.sin(2 * Math.PI * 440 * frame / rate));
                        buf[i * 4] = buf[i * 4 + 2] = (byte) v;
                        buf[i * 4 + 1] = buf[i * 4 + 3] = (byte) (v >> 8);
                    }
                    audio.write(buf);
                    final long ahead = frame * 1000 / rate - (System.currentTimeMillis() - start);
                    if (ahead > 100) Thread.sleep(ahead - 100);
                }
            } catch (IOException | InterruptedException e) {
                if (!closed) log("audio channel closed: " + e.getMessage());
            }
        }
    }

    private static void put(CFDictionary d, String key, CFBaseTypes value) {
        d.insert(new CFStringBaseT(key), value);
    }

    private synchronized CFArray applicationsList() {
        final Map<String, CFArray> groups = new LinkedHashMap<>();
        for (App app : apps) {
            groups.computeIfAbsent(app.group, g -> new CFArray()).push(application(app));
        }
        final CFArray list = new CFArray();
        for (Map.Entry<String, CFArray> g : groups.entrySet()) {
            final CFDictionary group = new CFDictionary();
            put(group, "name", new CFStringBaseT(g.getKey()));
            put(group, "applications", g.getValue());
            list.push(group);
        }
        log("applicationsList: " + apps.size() + " applications in " + groups.size() + " groups");
        return list;
    }

    private synchronized CFArray windowsList() {
        final CFArray list = new CFArray();
        for (App app : apps) {
            if (!app.windows.isEmpty()) list.push(application(app));
        }
        log("windowsList: " + list.size() + " applications with windows");
        return list;
    }

    private CFDictionary application(App app) {
        final CFDictionary d = new CFDictionary();
        put(d, "id", new CFStringBaseT(app.id));
        put(d, "name", new CFStringBaseT(app.name));
        put(d, "appDir", new CFStringBaseT(app.appDir));
        put(d, "cmdLine", new CFStringBaseT(app.cmdLine));
        put(d, "icon", new CFData(icon(app.name)));
        final CFArray windows = new CFArray();
        for (Map.Entry<String, String> w : app.windows.entrySet()) {
            final CFDictionary win = new CFDictionary();
            put(win, "id", new CFStringBaseT(w.getKey()));
            put(win, "name", new CFStringBaseT(w.getValue()));
            put(win, "icon", new CFData(icon(w.getValue())));
            windows.push(win);
        }
        put(d, "windows", windows);
        return d;
    }

    private synchronized void startApplication(CFBaseTypes param) {
        final CNSDictionary d = new CNSDictionary();
        if (param.getType() == CFBaseTypes.CFTypeID.kClassType) d.initWithCustomClass(param.customClass());
        final String id = d.getDict().getStringForKey("id");
        log("start application id " + id + " appDir " + d.getDict().getStringForKey("appDir") + " cmdLine "
                + d.getDict().getStringForKey("cmdLine"));
        for (App app : apps) {
            if (app.id.equals(id)) {
                final String winId = "win" + (++windowCount);
                app.windows.put(winId, app.name + " " + (app.windows.size() + 1));
                log("  started " + app.name + ": new window " + winId + " '" + app.windows.get(winId) + "'");
                return;
            }
        }
        log("  no application with id " + id);
    }

    private synchronized String windowName(String id) {
        for (App app : apps) {
            if (app.windows.containsKey(id)) return app.name + ": " + app.windows.get(id);
        }
        return "unknown window";
    }

    /** MSMTouchEvent: _type, _subtype, _touchPhase ordinals and the NSSets of MSMTouchObjects. */
    static String touch(CFBaseTypes param) {
        if (param.getType() != CFBaseTypes.CFTypeID.kClassType) return String.valueOf(param);
        final CFDictionary f = param.customClass().getClassDictionary();
        final int phase = f.getIntForKey("_touchPhase");
        return name(MSMTouchEvent.MSMEventType.values(), f.getIntForKey("_type")) + " "
                + name(MSMTouchEvent.MSMEventSubtype.values(), f.getIntForKey("_subtype")) + " "
                + (phase == Integer.MIN_VALUE ? "-" : name(MSMTouchObject.MSMTouchesPhase.values(), phase))
                + " all " + touches(f.getObjectForKey("_allTouches"))
                + " during " + touches(f.getObjectForKey("_touchesDuringEvent"));
    }

    private static String touches(CFBaseTypes set) {
        if (set == null || set.getType() != CFBaseTypes.CFTypeID.kClassType) return String.valueOf(set);
        final CFArray objects = set.customClass().getClassDictionary().getArrayForKey(CNSSet.objects);
        final StringBuilder sb = new StringBuilder("[");
        for (int i = 0; objects != null && i < objects.size(); i++) {
            final CFDictionary t = objects.at(i).customClass().getClassDictionary();
            if (i > 0) sb.append(", ");
            sb.append('(').append(number(t.getObjectForKey("_x"))).append(", ").append(number(t.getObjectForKey("_y")))
                    .append(") ").append(name(MSMTouchObject.MSMTouchesPhase.values(), t.getIntForKey("_phase")));
        }
        return sb.append(']').toString();
    }

    private static String number(CFBaseTypes n) {
        return n != null && n.getType() == CFBaseTypes.CFTypeID.kPlistNumber ? String.format("%.1f", n.number().getAsDouble()) : "?";
    }

    /** MSMKeyboardEvent: value (the character) and specialValue (ordinal). */
    static String key(CFBaseTypes param) {
        if (param.getType() != CFBaseTypes.CFTypeID.kClassType) return String.valueOf(param);
        final CFDictionary f = param.customClass().getClassDictionary();
        final int value = f.getIntForKey("value");
        final String special = name(KeyboardEventStructure.MSMKeyboardEventSpecialValue.values(), f.getIntForKey("specialValue"));
        return "value " + value + (value >= 32 ? " '" + new String(Character.toChars(value)) + "'" : "")
                + " " + special;
    }

    private static String name(Enum<?>[] values, int ordinal) {
        return ordinal >= 0 && ordinal < values.length ? values[ordinal].name() : String.valueOf(ordinal);
    }

    private static byte[] cursorPng() throws IOException {
        final BufferedImage img = new BufferedImage(16, 24, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = img.createGraphics();
        final Polygon arrow = new Polygon(new int[] {0, 0, 5, 9, 11, 7, 13}, new int[] {0, 19, 14, 22, 21, 13, 13}, 7);
        g.setColor(Color.WHITE);
        g.fillPolygon(arrow);
        g.setColor(Color.BLACK);
        g.drawPolygon(arrow);
        g.dispose();
        return png(img);
    }

    private static byte[] icon(String label) {
        final BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((label.hashCode() & 0xFF) / 255f, 0.6f, 0.8f));
        g.fillRoundRect(1, 1, 30, 30, 8, 8);
        g.setColor(Color.WHITE);
        g.drawString(label.isEmpty() ? "?" : label.substring(0, 1), 11, 21);
        g.dispose();
        try {
            return png(img);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] png(BufferedImage img) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }
}
