package com.norteza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * STAND-IN for the vendor's support log server that FeedbackUtility uploads to. It is not the real
 * server: it listens on 127.0.0.1 (port 80 by default), takes the multipart upload posted to
 * /en/support_device/logs_uploader.php (and the crash uploader path), keeps the uploaded file in a
 * folder and answers with the URL under which the file is kept. A run points the upload's host name
 * at 127.0.0.1 with the JVM option -Djdk.net.hosts.file (see README).
 *
 * Usage: LogUploadServerStub [port] [folder]
 */
public class LogUploadServerStub {

    public static final String HOST = "www.vendor.example";

    private final HttpServer server;
    private final File folder;
    private volatile File lastUpload;

    public LogUploadServerStub(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/en/support_device/", this::handle);
        server.start();
    }

    /** The file of the last upload, or null. */
    public File getLastUpload() {
        return lastUpload;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] file = contentType == null ? null : filePart(body, contentType);
        if (!"POST".equals(exchange.getRequestMethod()) || file == null) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        File stored = new File(folder, "log_" + System.currentTimeMillis() + ".gz");
        try (OutputStream out = new FileOutputStream(stored)) {
            out.write(file);
        }
        lastUpload = stored;
        System.out.println("Log upload stored in " + stored.getAbsolutePath());
        byte[] answer = ("http://" + HOST + "/logs/" + stored.getName()).getBytes("US-ASCII");
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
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

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        File folder = new File(args.length > 1 ? args[1] : "target/uploaded-logs");
        new LogUploadServerStub(port, folder);
        System.out.println("Log upload stand-in listening on 127.0.0.1:" + port + ", storing in " + folder.getAbsolutePath());
    }
}
