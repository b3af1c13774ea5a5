/*
 * Loads the native library "jalmeto_disk" once, when the class is first used, and declares native
 * methods whose bodies live in that library. Two static helpers send a message to the app log or
 * show it through DialogActivity.
 */
package com.jalmeto.browser;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class JNI {
	private static final String TAG = "JNI, ";
	
	static {
		// Catching Throwable means a missing library is only logged, and each native call then
		// throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("jalmeto_disk");			
		} catch (Throwable ex) {
			AppLog.log(TAG + ex.toString());
		}
	}

	//native methods
	public native static String openVolume(String path, String password);
	public native static String[] browsePath(String path);
	public native static void closeVolume();
	public native static String importFile(String src_file, String dest_path);
	public native static String exportFile(String src_file, String dest_path);

	public static void jniLog(String msg) {
		try {
			AppLog.log(TAG + msg);
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
	}
	
	public static void jniDialogMessage(String msg) {
		try {
			Context context = RDApplication.getContext();

			Intent intent = new Intent(context, DialogActivity.class);
			intent.putExtra("dialog_msg", msg);
			// NEW_TASK lets the activity start from a context that is not an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception ex) {
			AppLog.log(Log.getStackTraceString(ex));
		}
	}
}
