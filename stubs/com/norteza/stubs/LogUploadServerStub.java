package com.norteza.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * STAND-IN for the vendor's support log server that FeedbackUtility uploads to. It is not the real
 * server: it serves HTTPS on 127.0.0.1 (port 443 by default) with the keystore that the JVM option
 * -Djavax.net.ssl.keyStore names (the build makes target/vendor-stub.p12 for the vendor's host name),
 * takes the multipart upload posted to /en/support_device/logs_uploader.php (and the crash uploader
 * path), keeps the uploaded file in a folder and answers with the URL under which the file is kept.
 * A run points the upload's host name at 127.0.0.1 with the JVM option -Djdk.net.hosts.file and
 * trusts the keystore's certificate with -Djavax.net.ssl.trustStore (see README).
 *
 * Usage: LogUploadServerStub [port] [folder]
 */
public class LogUploadServerStub {

    public static final String HOST = "www.vendor.example";

    private final ServerSocket server;
    private final File folder;
    private volatile File lastUpload;

    public LogUploadServerStub(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = SSLServerSocketFactory.getDefault().createServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    handle(s.getInputStream(), s.getOutputStream());
                } catch (IOException ignored) {
                }
            }
        }, "log upload stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    /** The file of the last upload, or null. */
    public File getLastUpload() {
        return lastUpload;
    }

    public void stop() throws IOException {
        server.close();
    }

    /** Reads one HTTP request and answers it with one write, status line, headers and body. */
    private void handle(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) {
                return;
            }
            head.write(c);
        }
        String headers = head.toString("ISO-8859-1");
        String contentType = header(headers, "Content-Type");
        String length = header(headers, "Content-Length");
        byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
        for (int n = 0; n < body.length; ) {
            int r = in.read(body, n, body.length - n);
            if (r < 0) {
                break;
            }
            n += r;
        }
        byte[] file = contentType == null ? null : filePart(body, contentType);
        String status = "400 Bad Request";
        String answer = "";
        if (headers.startsWith("POST ") && file != null) {
            File stored = new File(folder, "log_" + System.currentTimeMillis() + ".gz");
            try (OutputStream f = new FileOutputStream(stored)) {
                f.write(file);
            }
            lastUpload = stored;
            System.out.println("Log upload stored in " + stored.getAbsolutePath());
            status = "200 OK";
            answer = "https://" + HOST + "/logs/" + stored.getName();
        }
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + answer.length()
                + "\r\nConnection: close\r\n\r\n" + answer).getBytes("ISO-8859-1"));
        out.flush();
    }

    private static String header(String headers, String name) {
        for (String line : headers.split("\r\n")) {
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
                return line.substring(name.length() + 1).trim();
            }
        }
        return null;
    }

    /** Returns the content of the first part that carries a filename, or null. */
    static byte[] filePart(byte[] body, String contentType) throws IOException {
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        byte[] delimiter = ("--" + contentType.substring(b + 9).trim()).getBytes("US-ASCII");
        int start = indexOf(body, delimiter, 0);
        if (start < 0) {
            return null;
        }
        int headersEnd = indexOf(body, "\r\n\r\n".getBytes("US-ASCII"), start);
        if (headersEnd < 0 || !new String(body, start, headersEnd - start, "US-ASCII").contains("filename=")) {
            return null;
        }
        int dataStart = headersEnd + 4;
        int end = indexOf(body, ("\r\n" + new String(delimiter, "US-ASCII")).getBytes("US-ASCII"), dataStart);
        if (end < 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(body, dataStart, end - dataStart);
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        File folder = new File(args.length > 1 ? args[1] : "target/uploaded-logs");
        new LogUploadServerStub(port, folder);
        System.out.println("Log upload stand-in listening on 127.0.0.1:" + port + ", storing in " + folder.getAbsolutePath());
        // serves on its daemon thread until the process is stopped (Ctrl-C)
        Thread.currentThread().join();
    }
}
