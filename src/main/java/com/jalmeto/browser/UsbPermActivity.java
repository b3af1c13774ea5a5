/*
 * Displays the activity_usb_perm layout and otherwise keeps the base Activity behaviour.
 */
package com.jalmeto.browser;

import android.app.Activity;
import android.os.Bundle;

public class UsbPermActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires this superclass call and throws if it is skipped.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usb_perm);
    }
}
