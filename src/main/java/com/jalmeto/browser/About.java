/*
 * Builds the About screen's one line of text from the app_name string and the installed package's
 * version name. Any failure while reading the package info goes to AppLog, and the text then stays
 * as the layout set it.
 */
package com.jalmeto.browser;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

/**
 * Shows the app's name and version
 */
public class About extends AppCompatActivity
{
    private final String TAG = "About";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView aboutText = (TextView) findViewById(R.id.about_text);
            // With a versionName of "1.0", the text is the app name, a newline, then "Version
            // 1.0".
            aboutText.setText(getString(R.string.app_name) + "\nVersion " + pinfo.versionName);
        }
        catch (Exception e) {
            AppLog.log(Log.getStackTraceString(e));
        }
    }
}
