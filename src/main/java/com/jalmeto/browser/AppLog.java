/*
 * Keeps a plain text log. log() always writes the message to logcat, and once initAppLog() has set
 * the file, it also appends the message with a timestamp to a file in the app's files folder.
 * getLog() reads that whole file on a new thread, hands the bytes to RDApplication and starts
 * ShowAppLog from the application context. log() and the read both lock on the AppLog class, so a
 * read never sees a line half written. Messages logged before initAppLog() reach logcat only.
 */
package com.jalmeto.browser;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: lines with their time in a file in the app's files folder,
 * loaded and shown by ShowAppLog on request
 */
public class AppLog
{
    private static final String TAG = "AppLog";
    private static final String LOG_FILE = "app.log";
    /**
     * Stays null until initAppLog runs; log and getLog test for null and leave the file alone
     * then.
     */
    private static File         mLogFile = null;

    public static void initAppLog(Context context)
    {
        /* Keep the log in the app's files folder */
        mLogFile = new File(context.getFilesDir(), LOG_FILE);
    }

    public static synchronized void log(String msg)
    {
        /* Append a line with the time to the log file and to logcat */
        Log.d(TAG, msg);
        if (mLogFile == null) {
            return;
        }
        try {
            // Locale.US keeps the digits in Latin form whatever the device language, so every line
            // starts with a stamp matching yyyy-MM-dd HH:mm:ss, which AppLogTest checks.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            // The file is opened in append mode and closed on each call, so the line is in the
            // file before log returns.
            FileWriter writer = new FileWriter(mLogFile, true);
            writer.write(time + " " + msg + "\n");
            writer.close();
        }
        catch (Exception e) {
            // A failure while writing goes to logcat only, since calling log here would try the
            // same file again.
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    public static void getLog()
    {
        /* Read the log file in the background, hand it to RDApplication and show ShowAppLog */
        Thread loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An empty array stands for a missing log, so ShowAppLog is started with a
                    // buffer even then.
                    byte[] buffer = new byte[0];
                    synchronized (AppLog.class) {
                        if (mLogFile != null && mLogFile.exists()) {
                            // The buffer is sized under the same lock that log() holds, so no line
                            // can be appended between sizing and reading.
                            buffer = new byte[(int) mLogFile.length()];
                            DataInputStream in = new DataInputStream(new FileInputStream(mLogFile));
                            in.readFully(buffer);
                            in.close();
                        }
                    }
                    RDApplication.getInstance().setLogBuffer(buffer);
                    Context context = RDApplication.getContext();
                    Intent intent = new Intent(context, ShowAppLog.class);
                    // FLAG_ACTIVITY_NEW_TASK is needed because the application context, not an
                    // activity, starts ShowAppLog.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                catch (Exception e) {
                    log(Log.getStackTraceString(e));
                }
            }
        });
        loadThread.start();
    }
}
