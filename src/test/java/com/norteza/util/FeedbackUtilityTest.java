/*
 * Runs FeedbackUtility's support-feedback, crash-mail and debug-log calls against a local
 * LogUploadServerStub on port 443. Each test then checks the result on Robolectric's main looper:
 * the started Intent, the gzipped log the server stored, or the failure dialog. Each call runs as
 * a task behind a progress dialog, so the helpers poll for up to 400 × 50 ms = 20 s. tearDown
 * waits for that dialog to close before it stops the server.
 */
package com.norteza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.norteza.stubs.LogUploadServerStub;
import com.norteza.virtualscreen.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLServerSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The support calls against the stand-in log server that stubs/hosts points the vendor's host at. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackUtilityTest {

    private Activity activity;
    private LogUploadServerStub server;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A new temporary directory for each test, so getLastUpload sees only this test's upload.
        server = new LogUploadServerStub(443, Files.createTempDirectory("logs").toFile());
    }

    @After
    public void tearDown() throws Exception {
        // the task ends when onPostExecute has dismissed its progress dialog; a running one blocks the next call
        for (int i = 0; i < 400 && progressShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();
    }

    /**
     * True while any ProgressDialog that Robolectric has recorded as shown is still showing.
     */
    private static boolean progressShowing() {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Idles the main looper before each look, so results posted by the background task get
     * delivered. Returns the first activity started from the test activity, or null after about 20
     * s.
     */
    private Intent nextStarted() throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private String uploadedLog() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stored upload is gzip data, so it is inflated and read back as UTF-8 text.
        try (InputStream in = new GZIPInputStream(new FileInputStream(server.getLastUpload()))) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toString("UTF-8");
    }

    @Test
    public void supportFeedbackUploadsTheLogAndOpensTheFormWithItsUrl() throws Exception {
        Logger.i("support feedback marker");
        FeedbackUtility.supportFeedback(activity);
        Intent form = nextStarted();
        assertNotNull(form);
        assertEquals(Intent.ACTION_VIEW, form.getAction());
        Uri uri = form.getData();
        // The form's link must carry, as gzlog_url, the URL of the file the server stored.
        assertEquals("https://www.vendor.example/logs/" + server.getLastUpload().getName(), uri.getQueryParameter("gzlog_url"));
        assertTrue(uploadedLog().contains("support feedback marker"));
    }

    @Test
    public void logUrlThatComesAfterTheHeadersIsReadWhole() throws Exception {
        // The server is replaced by a raw TLS socket on the same port. It sends the headers, waits
        // 500 ms, then sends the body, so the client must keep reading after the headers to get
        // the whole URL. The 2 s pause keeps the connection open meanwhile.
        server.stop();
        final String url = "https://www.vendor.example/logs/late.gz";
        try (final ServerSocket late = SSLServerSocketFactory.getDefault().createServerSocket(443, 10, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket s = late.accept(); OutputStream out = s.getOutputStream()) {
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + url.length() + "\r\n\r\n").getBytes("ISO-8859-1"));
                    out.flush();
                    Thread.sleep(500);
                    out.write(url.getBytes("ISO-8859-1"));
                    Thread.sleep(2000);
                } catch (Exception ignored) {
                }
            }).start();
            FeedbackUtility.supportFeedback(activity);
            assertEquals(url, nextStarted().getData().getQueryParameter("gzlog_url"));
        }
    }

    @Test
    public void crashMailCarriesTheUploadedLogUrl() throws Exception {
        Logger.e("crash marker");
        FeedbackUtility.sendCrashMail(activity);
        Intent chooser = nextStarted();
        assertNotNull(chooser);
        // The chooser carries the actual send Intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        File upload = server.getLastUpload();
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("/logs/" + upload.getName()));
        assertTrue(uploadedLog().contains("crash marker"));
    }

    @Test
    public void failedUploadShowsTheFailureDialog() throws Exception {
        // With no server listening the upload fails, so the failure dialog must show and no
        // activity may start.
        server.stop();
        FeedbackUtility.emailDebugLogsToSupport(activity);
        AlertDialog dialog = null;
        // Polls like nextStarted, keeping only an alert dialog that is still showing.
        for (int i = 0; i < 400 && dialog == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            dialog = latest != null && latest.isShowing() ? latest : null;
        }
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.failed_to_upload_log_message_2_4),
                shadowOf(dialog).getMessage().toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
