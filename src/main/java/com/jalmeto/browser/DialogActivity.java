package com.jalmeto.browser;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;

public class DialogActivity extends Activity {

    /**
     * Shows the "dialog_msg" extra in an alert. The activity finishes on Cancel, when the alert is
     * cancelled with back or a touch outside, or when there is no message.
     */
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	String msg = null;
    	
    	try {
	    	Intent intent = getIntent();
			msg = intent.getStringExtra("dialog_msg");
    	} catch (Exception ex) {
    		AppLog.log(Log.getStackTraceString(ex));
    		// msg is still null here, so showDialog below also calls finish.
    		finish();
    	}

    	showDialog(msg);
    }

    private void showDialog(String msg) {
    	if (msg == null) {
    		finish();
    		return;
    	}
    	
    	try {
	    	AlertDialog.Builder adb = new AlertDialog.Builder(this);
	    	adb.setTitle("Information!");
	    	adb.setMessage(msg);
	    	adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
	    	
	    	adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
	    	
	    	adb.create().show();
    	} catch (Exception ex) {
    		AppLog.log(Log.getStackTraceString(ex));
    	}
    }
}
