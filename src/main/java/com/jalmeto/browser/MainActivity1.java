/*
 * Lists the device's storage roots and opens MainActivity for the one the user taps, passing its
 * path as "top_dir". onCreate requests storage write permission on Android M and later, then fills
 * the list from getSDCardsList. It also logs the encoded path of any data URI in the launching
 * intent.
 */
package com.jalmeto.browser;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists storage roots and opens the main activity
 * for the chosen one
 */
public class MainActivity1 extends AppCompatActivity {
    private final String TAG = "MainActivity1";
    private final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main1);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        }
        fillListView();
        Uri data = getIntent().getData();
        if (data != null) {
            Log.d(TAG, data.getEncodedPath());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only a grant is logged; a denial or a cancelled request returns without any
                    // record.
                    AppLog.log("MainActivity1, permission granted by user");
                }
                return;
            }
        }
    }

    private void fillListView() {
        try{
            AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    /* Get the selected item text from ListView */
                    AppCompatTextView textView = (AppCompatTextView) view;
                    // The row's text is the storage path itself, so it is passed unchanged as the
                    // top directory.
                    String item = textView.getText().toString();
                    Intent intent = new Intent(MainActivity1.this, MainActivity.class);
                    intent.putExtra("top_dir", item);
                    startActivity(intent);
                }
            };
            String[] cards = getSDCardsList();
            // getSDCardsList returns null only when it threw, in which case no adapter or listener
            // is attached and the list stays empty.
            if(cards == null) {
                Log.e(TAG, "SD card list is null");
                return;
            }
            ListView lv = (ListView) findViewById(R.id.disk_list);
            lv.setOnItemClickListener(clickListener);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_list_item_1, cards);
            lv.setAdapter(adapter);
        }
        catch (Exception e){
            AppLog.log(Log.getStackTraceString(e));
        }
    }

    /**
     * Builds the root list with primary external storage always first; the result is null only if
     * an exception is caught.
     */
    private String[] getSDCardsList() {
        String[] paths = null;
        try {
            String rawSecondaryStorage = System.getenv("SECONDARY_STORAGE");
            Log.d(TAG, "Raw sec. storages "+rawSecondaryStorage);
            List<String> lst = new ArrayList<>();
            lst.add(Environment.getExternalStorageDirectory().getAbsolutePath());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // getExternalFilesDirs returns one app-specific directory per shared storage
                // volume, with null for volumes that are unavailable; index 0 is primary storage,
                // already added above.
                File[] files = getExternalFilesDirs(null);
                /* The first is on primary storage; the others are "<card>/Android/data/<package>/files" */
                for (int i = 1; i < files.length; i++) {
                    if (files[i] != null) {
                        String dir = files[i].getAbsolutePath();
                        // Cuts each path at "/Android/data/" to get the volume root, e.g.
                        // "/storage/card1/Android/data/x/files" gives "/storage/card1".
                        lst.add(dir.substring(0, dir.indexOf("/Android/data/")));
                    }
                }
                paths = lst.toArray(new String[0]);
            }
            else {
                // Before KitKat the roots come from the SECONDARY_STORAGE environment variable,
                // split on File.pathSeparator. The HashSet drops duplicates, so these entries
                // follow primary storage in no fixed order.
                final Set<String> storageSet = new HashSet<String>();
                if (!TextUtils.isEmpty(rawSecondaryStorage)) {
                        String [] storages = rawSecondaryStorage.split(File.pathSeparator);
                        Log.d(TAG, storages.toString());
                        Collections.addAll(storageSet, storages);
                }
                lst.addAll(storageSet);
                paths = lst.toArray(new String[0]);
            }
        }
        catch (Exception e){
            AppLog.log(Log.getStackTraceString(e));
        }
        return paths;
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE when it is denied; the answer arrives in
     * onRequestPermissionsResult under the same request code.
     */
    private void checkPermissions() {
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                AppLog.log("MainActivity1, permission is denied");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
            else{
                AppLog.log("MainActivity1, permission is granted");
            }
        }
        catch (Exception e){
            AppLog.log(Log.getStackTraceString(e));
        }
    }

}
