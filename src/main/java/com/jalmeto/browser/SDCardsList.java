/*
 * Writes to the debug log the names of every public method of StorageManager, inherited ones
 * included, found through reflection. The layout's text view is written only when the lookup
 * throws, and then shows the stack trace.
 */
package com.jalmeto.browser;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import java.lang.reflect.Method;

public class SDCardsList extends AppCompatActivity {
    private final String TAG = "SDCardsList";
    private TextView mOutScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdcards_list);
        mOutScreen = (TextView) findViewById(R.id.out_screen);
        getStorageDirectories();
    }

    private void getStorageDirectories() {
        /*
        Log the names of all StorageManager methods
         */
        try {
            // The class is only loaded by name and its methods enumerated; none of them is called.
            Class<?> storageManagerClass = Class.forName("android.os.storage.StorageManager");
            Method [] list = storageManagerClass.getMethods();
            for(Method method : list) {
                Log.d(TAG, method.getName());
            }
        }
        catch (Exception e){
            mOutScreen.setText(Log.getStackTraceString(e));
        }
    }
}
