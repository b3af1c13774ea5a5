/*
 * Shows the in-memory log buffer held by RDApplication and lets the user mail it through the
 * floating button. onCreate reads the buffer once into the text view, and sendEmail builds a
 * plain-text send intent from the same bytes. onDestroy releases the buffer when the screen is
 * finishing.
 */
package com.jalmeto.browser;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class ShowAppLog extends AppCompatActivity {

    private final String TAG = "ShowAppLog";
    private TextView                    mOutBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_app_log);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEmail();
            }
        });
        mOutBox = (TextView) findViewById(R.id.logs_view);
        getAppLog();
    }

    @Override
    protected void onDestroy() {
        try {
            RDApplication instance = RDApplication.getInstance();
            // isFinishing is false on a rotation, so the buffer survives recreation and the new
            // instance can show it again.
            if(instance!=null && isFinishing()) {
                instance.clearLogBuffer();
            }
        }
        catch (Exception e){
            AppLog.log(Log.getStackTraceString(e));
        }
        super.onDestroy();
    }

    private void getAppLog() {
        try{
            RDApplication instance = RDApplication.getInstance();
            if(instance==null) {
                return;
            }
            byte [] log = instance.getLogBuffer();
            if(log!=null) {
                // The bytes are decoded with the platform default charset; a missing buffer leaves
                // the view empty.
                mOutBox.setText(new String(log));
            }
        }
        catch (Exception e){
            AppLog.log(Log.getStackTraceString(e));
        }
    }

    private void sendEmail() {
        try {
            RDApplication instance = RDApplication.getInstance();
            if(instance==null) {
                return;
            }
            byte [] log = instance.getLogBuffer();
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The subject carries the Android release and this app's versionName, read from its
            // own package info.
            String sub = "Android "+Build.VERSION.RELEASE + " (" + pinfo.versionName +") log of Jalmeto Disk";
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            String emailAddr = "support@mail.example";
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddr});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, sub);
            emailIntent.putExtra(Intent.EXTRA_TEXT, new String(log));
            // A chooser lets the user pick the mail app; any failure here is only logged.
            startActivity(Intent.createChooser(emailIntent, "Send mail ..."));
        }
        catch (Exception e){
            AppLog.log(Log.getStackTraceString(e));
        }
    }
}
