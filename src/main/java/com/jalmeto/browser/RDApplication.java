/*
 * Keeps static handles to the application object and its context, set in onCreate before AppLog is
 * initialised, plus an in-memory log buffer that ShowAppLog reads and clears.
 */
package com.jalmeto.browser;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context and the buffer for the log report
 */
public class RDApplication extends Application
{
    private static RDApplication mInstance;
    private static Context       mContext;
    /**
     * Null until setLogBuffer is called, and again after clearLogBuffer.
     */
    private byte[]               mLogBuffer;

    public static RDApplication getInstance()
    {
        return mInstance;
    }

    public static Context getContext()
    {
        return mContext;
    }

    public void setLogBuffer(byte[] array)
    {
        mLogBuffer = array;
    }

    public byte[] getLogBuffer()
    {
        return mLogBuffer;
    }

    public void clearLogBuffer()
    {
        mLogBuffer = null;
    }

    public void onCreate()
    {
        super.onCreate();
        mInstance = this;
        mContext = getApplicationContext();
        AppLog.initAppLog(mContext);
    }

    public void onLowMemory()
    {
        super.onLowMemory();
        AppLog.log("Low memory event");
    }
}
