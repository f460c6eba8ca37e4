/*
 * Uploads the current log as a multipart POST and hands the returned URL either to an e-mail
 * chooser or to a support web form opened in the browser. supportFeedback runs
 * StartSupportFeedbackScreenTask, while emailDebugLogsToSupport and sendCrashMail go through
 * tryStartSendLogMailTask to run SendLogEmailTask with a MailInfo; both tasks call uploadLog off
 * the main thread. All of these share the static context, the task references and mProgressDialog,
 * so context has to be assigned before execute, because onPreExecute reads it to show the progress
 * dialog. A new task starts only when checkRunningTasks, called under the class lock, finds
 * neither task running; otherwise the request is dropped without notice.
 */
package com.norteza.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.norteza.virtualscreen.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Sends app feedback via e-mail with a link to the uploaded debug log or starts the submitting feedback screen
 */
public class FeedbackUtility {

    private static final String CRASH_LOGS_UPLOADER_URL = "https://www.vendor.example/en/support_device/logs_uploader_crash.php";
    private static final String SUPPORT_FORM_ANDROID_URL = "https://www.vendor.example/en/support_device/support_form_android.php";
    private static final String FEEDBACK_LOGS_UPLOADER_URL = "https://www.vendor.example/en/support_device/logs_uploader.php";

    private static final String SUPPORT_MAIL = "android@vendor.example";
    private static final String CRASH_MAIL = "android-logs@vendor.example";

    /**
     * Checked by checkRunningTasks and cleared by cancellRunningTasks; a finished task's reference
     * is kept, but its status is then no longer RUNNING.
     */
    private static StartSupportFeedbackScreenTask supportFeedbackTask = null;
    private static SendLogEmailTask sendlogMailTask = null;
    /**
     * Only one progress dialog is referenced at a time: showProgressDialog replaces it and
     * dismissProgressDialog closes it.
     */
    private static SafeProgressDialog mProgressDialog = null;
    /**
     * Holds the last Context passed to an entry point; the tasks and dialogs read it long after
     * that call returns.
     */
    private static Context context;

        /**
         * Starts the task in the AsyncTask, which will uplod log and open the support form in browser
     */
    public static synchronized void supportFeedback(Context c) {
        // Uses the same class lock as tryStartSendLogMailTask, so the running check and the start
        // of either task cannot interleave.
        if (checkRunningTasks()) {
            // Neither SupportFeedbackScreenTask nor SendLogEmailTask should be running
            context = c;
            // Start uploading log file, and open the form
            supportFeedbackTask = new StartSupportFeedbackScreenTask();
            supportFeedbackTask.execute();
        }
    }

    /**
     * @biref Uploads the debug log and sends its URL by e-mail to SUPPORT_MAIL
     */
    public static void emailDebugLogsToSupport(Context c) {
        // Assigned here so app_name can be read; tryStartSendLogMailTask assigns it again under
        // the lock.
        context = c;
        String appName = context.getString(R.string.app_name);
        String versionName = Utils.getApplicationVersion();
        String body = c.getString(R.string.crash_body_message_header_2_4_short);
        // Subject example: app name "App" and version "1.0" give "App for Android v.1.0 Debug
        // Logs".
        tryStartSendLogMailTask(c, SUPPORT_MAIL, appName + " for Android v." + versionName + " Debug Logs", body);
    }

    /**
     * @biref Uploads the crash log and sends its URL by e-mail to CRASH_MAIL
     */
    public static void sendCrashMail(Context c) {
        // The application version is passed as the format argument of the subject string.
        String subj = c.getString(R.string.crash_subject_message_2_4, Utils.getApplicationVersion());
        String body = c.getString(R.string.crash_body_message_header_2_4);

        tryStartSendLogMailTask(c, CRASH_MAIL, subj, body);
    }

    /**
     * <b>SHOULD BE CALLED IN THREAD-SAFE CONTEXT!</b>
     */
    private static boolean checkRunningTasks() {
        // A PENDING or FINISHED task counts as idle, so true means a new task may start.
        return (supportFeedbackTask == null || supportFeedbackTask.getStatus() != AsyncTask.Status.RUNNING)
                && (sendlogMailTask == null || sendlogMailTask.getStatus() != AsyncTask.Status.RUNNING);
    }

    /**
     * <b>SHOULD BE CALLED IN THREAD-SAFE CONTEXT!</b>
     * @param to - recipient (should not be null!)
     * @param subj - mail subject
     * @param bodyHeader - header of mail body (at the begining of mail body)
     */
    private static synchronized void tryStartSendLogMailTask(Context c, String to, String subj, String bodyHeader) {
        // When a task is already running, the call returns without queuing the request or telling
        // the caller.
        if (checkRunningTasks()) {
            // Neither SupportFeedbackScreenTask nor SendLogEmailTask should be running
            context = c;
            sendlogMailTask = new SendLogEmailTask();
            // MailInfo throws NullPointerException for a null or empty recipient, before anything
            // is executed.
            MailInfo mailInfo = new MailInfo(to, subj, bodyHeader);
            sendlogMailTask.execute(mailInfo);
        }
    }

    /**
     * Shows the error-dialog
     * @param errorMessage - string to show on dialog
     */
    private static void showErrorDialog(String errorMessage) {
        // Any Throwable while building or showing the dialog is swallowed, for instance when
        // context can no longer host a window, so onPostExecute cannot fail here.
        try {
            new AlertDialog.Builder(context)
                         .setTitle(context.getString(R.string.app_name))
                         .setMessage(errorMessage)
                         .setIcon(android.R.drawable.ic_dialog_alert)
                         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int whichButton) {
                                 try {
                                 // IllegalArgumentException from dismiss is ignored, as it is for
                                 // the progress dialog.
                                 dialog.dismiss(); 
                                 } catch (IllegalArgumentException e) {
                                     }
                             }
                         }).show();
        } catch (Throwable ex) {}
    }

    /**
     * Shows the progress dialog with indeterminate status
     * @param message - string to show on dialog
     */
    private static void showProgressDialog(String message) {
        // Built from the shared context, which must already be set.
        mProgressDialog = new SafeProgressDialog(context);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(message);
        // Being cancelable, a back press cancels the dialog and, through the listener below, the
        // running task.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so neither
                // the chooser nor the error dialog appears.
                cancellRunningTasks();
            }
        });
        mProgressDialog.show();
    }

    /**
     *  Dismisses the progress dialog (if shown)
     */
    private static void dismissProgressDialog() {
        // Does nothing when no dialog exists or it is already closed.
        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            try {
                // dismiss can throw IllegalArgumentException when the dialog's window is gone; it
                // is ignored.
                mProgressDialog.dismiss();
            } catch (final IllegalArgumentException e) {
            }
        }
    }

    /**
     * <b>SHOULD BE CALLED IN THREAD-SAFE CONTEXT!</b>
     * Cancells the running SupportFeedbackScreenTask or SendLogEmailTask (if running)
     */
    private static void cancellRunningTasks() {
        // Only RUNNING tasks are cancelled; cancel(true) interrupts the worker thread, and
        // clearing the reference lets checkRunningTasks allow a new task even before the cancelled
        // one ends.
        if (supportFeedbackTask != null && supportFeedbackTask.getStatus() == AsyncTask.Status.RUNNING) {
            supportFeedbackTask.cancel(true);
            supportFeedbackTask = null;
        }

        if (sendlogMailTask != null && sendlogMailTask.getStatus() == AsyncTask.Status.RUNNING) {
            sendlogMailTask.cancel(true);
            sendlogMailTask = null;
        }
    }

    /**
     * Simple class for storing the mail information: recipient, mail subject and mail body header
     */
    private static class MailInfo {

        private String to;
        private String subj;
        private String mailBody;

        public MailInfo(String to, String subj, String mailBody) {
            // Both null and "" raise NullPointerException, so a task never gets a blank recipient;
            // subject and body may be null.
            if (StringUtils.isEmpty(to)) throw new NullPointerException("to");

            this.to = to;
            this.subj = subj;
            this.mailBody = mailBody;
        }

        public String getTo() {
            return to;
        }

        public String getSubj() {
            return subj;
        }

        public String getMailBody() {
            return mailBody;
        }
    }

    /**
     * Uploads the log to server, creates the intent to send e-mail with the header from parameter, and the URL to the uploaded log
     */
    private static class SendLogEmailTask extends AsyncTask<MailInfo, Void, Intent> {

        @Override
        protected void onPreExecute() {
            showProgressDialog(context.getString(R.string.acquiring_log_progress_dialog_message_2_4));
        }

        @Override
        protected Intent doInBackground(MailInfo... mailInfoArray) {
            // tryStartSendLogMailTask always passes exactly one MailInfo; these checks reject any
            // other argument shape by throwing on the worker thread.
            if (mailInfoArray == null) {
                throw new NullPointerException("mailInfoArray");
            }

            if (mailInfoArray.length != 1) {
                throw new IllegalArgumentException("mailInfo");
            }

            MailInfo mailInfo = mailInfoArray[0];

            if (mailInfo == null) {
                throw new NullPointerException("mailInfo");
            }

            // The intent is filled before the upload so that only the body text depends on its
            // result.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailInfo.getTo() });
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, mailInfo.getSubj());
            sendIntent.setType("text/plain");

            try {
                String logFileUrl = uploadLog();
                // The body is header, CRLF, then URL: header "Log" and URL "u" give "Log\r\nu".
                sendIntent.putExtra(Intent.EXTRA_TEXT, mailInfo.getMailBody() + "\r\n" + logFileUrl);
            } catch (IOException ex) {
                // uploadLog has already logged the IOException; a null result makes onPostExecute
                // show the error dialog.
                sendIntent = null;
            } catch (Exception ex) {
                // Exceptions other than IOException are not logged by uploadLog, so they are
                // logged here.
                Logger.e("Unable to upload the Log file", ex);
                sendIntent = null;
            }

            return sendIntent;
        }

        @Override
        protected void onPostExecute(Intent sendIntent) {
            dismissProgressDialog();
            if (sendIntent != null) {
                try {
                    // The chooser lets the user pick a mail app; if no activity can handle it, the
                    // exception is only logged and no error dialog is shown.
                    context.startActivity(Intent.createChooser(sendIntent, "Send mail:"));
                } catch (ActivityNotFoundException e) {
                    Logger.e("Activity not found:", e);
                }
                Logger.i("Crash intent was send");
            } else {
                showErrorDialog(context.getString(R.string.failed_to_upload_log_message_2_4));
            }
        }
    }

    /**
     * Uploads the log to server and opens the feedback form in the default browser
     */
    public static class StartSupportFeedbackScreenTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            showProgressDialog(context.getString(R.string.acquiring_log_progress_dialog_message_2_4));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean b;
            try {
                // If the upload fails, the form URL is never built, no browser is opened and false
                // is returned.
                String logFileUrl = uploadLog();

                StringBuilder postUrl = new StringBuilder(SUPPORT_FORM_ANDROID_URL);
                postUrl.append("?form_type=gen");
                String branch = "Market";
                postUrl.append("&app_shname=idisplay");
                postUrl.append("&platform_shname=android");
                postUrl.append("&app_ver=").append(Utils.getApplicationVersion());
                postUrl.append("&support_email=android@vendor.example");
                // Only device and gzlog_url go through Utils.encodeURL; the other values,
                // including the spaces here, are appended as they are.
                postUrl.append("&letter_theme=iDisplay ").append(branch).append(" for Android ").append(Utils.getApplicationVersion()).append(" Feedback");
                postUrl.append("&device=").append(Utils.encodeURL(Build.MODEL));
                postUrl.append("&os=android ").append(Build.VERSION.RELEASE);
                // Locale.toString gives a form such as "en_US", while the next parameter carries
                // only the language, such as "en".
                postUrl.append("&locale=").append(Locale.getDefault());
                postUrl.append("&device_lang=").append(Locale.getDefault().getLanguage());
                postUrl.append("&imei=").append(Utils.getImei());
                postUrl.append("&gzlog_url=").append(Utils.encodeURL(logFileUrl));

                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(postUrl.toString()));
                // Started from the worker thread with the shared context; any failure here is
                // caught below and is reported with the same upload-failure message.
                context.startActivity(viewIntent);
                Logger.i("Support form has oppened");

                b = true;
            } catch (Exception ex) {
                Logger.e("Log Upload Error", ex);
                b = false;
            }

            return b;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            dismissProgressDialog();
            // doInBackground returns true or false on every path, so this unboxing never meets
            // null.
            if (!success) {
                showErrorDialog(context.getString(R.string.failed_to_upload_log_message_2_4));
            }
        }
    }

    /**
     * Uploads the log to server and returns the URL to uploaded log
     * @throws IOException
     */
    private static String uploadLog() throws IOException {
        // Upload the log
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // Sent in the Content-Type header; the part opens with "--" plus this boundary and the
        // body ends with "--", the boundary, "--".
        String boundary = "432473wW45234859345IM";

        Logger.i("Uploading logs to vendor servers...");
        try{
            // create multipart POST request
            URL url = new URL(FEEDBACK_LOGS_UPLOADER_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            // Getting the output stream connects, so the request headers above must be set before
            // this line.
            dos = new DataOutputStream( conn.getOutputStream() );
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            // A single form field named userfile carrying a file part; the empty line written next
            // separates the part headers from its data.
            dos.writeBytes("Content-Disposition: form-data; name=\"userfile\"; filename=\""+ "idisplay_android_log.gz"+ "\"" + lineEnd);
            dos.writeBytes(lineEnd);

            // LogCollector writes the log bytes straight into the request body.
            LogCollector.writeZippedCurrentLog(dos);

            dos.writeBytes(lineEnd);
            // The data ends at the CRLF before this closing delimiter.
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            dos.flush();
            // Closing the stream completes the request body before the response is read.
            dos.close();

            Logger.i("Logs successfully uploaded");

            // getInputStream throws IOException for HTTP error statuses, which leads to the catch
            // below.
            InputStream inp = conn.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // Reads the whole response byte by byte until end of stream.
            for (int b; (b = inp.read()) >= 0; ) data.write(b);

            // The whole body, decoded with the platform default charset and not trimmed, is taken
            // as the URL of the uploaded log.
            String logFileUrl = data.toString();
            Logger.d("logFileUrl = " + logFileUrl);

            // An empty response counts as a failed upload.
            if (StringUtils.isEmpty(logFileUrl)) throw new IOException("Unable to upload log file");

            return logFileUrl;

        } catch (IOException ex){
            Logger.e("Log Upload Error", ex);
            // Logged, then rethrown so each task takes its failure path; exception types other
            // than IOException pass through unlogged.
            throw ex;
        } finally {
            // Runs after success and after failure, releasing the connection.
            if (conn != null) conn.disconnect();
        }
    }
}
