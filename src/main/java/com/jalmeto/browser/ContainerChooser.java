/*
 * Collects a container's path and password and passes them to MainActivity. The path field starts
 * from the "path" extra, or is filled from FileChooser, which opens at the "top_dir" extra when
 * one is given. An "error" extra is shown above the fields, which is how a failed open returns
 * here with its message and path. Opening starts MainActivity with CLEAR_TOP and the two fields as
 * the "path" and "pass" extras, then finishes this screen.
 */
package com.jalmeto.browser;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

/**
 * Lets the user choose a container file and type its password,
 * then opens the container in the main activity
 */
public class ContainerChooser extends AppCompatActivity
{
    private final String TAG = "ContainerChooser";
    private EditText     mPathField;
    private EditText     mPassField;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        /*
        Show the path and the error passed with the intent, set the buttons
         */
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_chooser);
        mPathField = (EditText) findViewById(R.id.container_path);
        mPassField = (EditText) findViewById(R.id.container_pass);
        Intent intent = getIntent();
        // The hasExtra checks keep the layout's own text when the intent carries no value.
        if (intent.hasExtra("path")) {
            mPathField.setText(intent.getStringExtra("path"));
        }
        if (intent.hasExtra("error")) {
            ((TextView) findViewById(R.id.error_text)).setText(intent.getStringExtra("error"));
        }
        findViewById(R.id.browse_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseFile();
            }
        });
        findViewById(R.id.open_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openContainer();
            }
        });
    }

    private void chooseFile() {
        /*
        Show the file dialog at the "top_dir" extra, else at external storage,
        and put the chosen file's path in the path field
         */
        try {
            String topDir = getIntent().getStringExtra("top_dir");
            // Without a "top_dir" extra, the dialog opens at the root of primary external storage.
            if (topDir == null) {
                topDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
            // The listener only fills the path field; the user must still press the open button.
            new FileChooser(this).setFileListener(new FileChooser.FileSelectedListener() {
                @Override
                public void fileSelected(File file) {
                    mPathField.setText(file.getAbsolutePath());
                }
            }).showDialog(topDir);
        }
        catch (Exception e) {
            AppLog.log(Log.getStackTraceString(e));
        }
    }

    private void openContainer() {
        /*
        Open the container in the main activity with its path and password
         */
        try {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP brings back a MainActivity already in the task, removing the activities
            // above it instead of stacking another copy; OpenContainerTest requires this to be the
            // only flag.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The fields are not checked here: an empty field is sent as an empty string.
            intent.putExtra("path", mPathField.getText().toString());
            intent.putExtra("pass", mPassField.getText().toString());
            startActivity(intent);
            // finish() removes the chooser, so Back from MainActivity does not return to it.
            finish();
        }
        catch (Exception e) {
            AppLog.log(Log.getStackTraceString(e));
        }
    }
}
