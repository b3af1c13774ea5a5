/*
 * Shows the contents of one mounted container as a navigable list and moves files in and out of
 * it. A "path" and "pass" pair from the intent is read in onResume or onNewIntent. fillDirList
 * then mounts the volume through JNI on a worker thread and browses mCurrentDir. Tapping a row
 * walks directories or hands a file to exportFile, and the menu drives import, reopening the last
 * container and closing it. mCurrentDir, mContainerDir, mContainerIsOpend and mList are shared
 * between the UI thread and worker threads. Changes to the visible list are posted back with
 * runOnUiThread.
 */
package com.jalmeto.browser;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * This is a main activity
 * It queries container with dirs list info, creates intents for
 * container chooser activity, container settings activity
 */
public class MainActivity extends AppCompatActivity
{
    /**
     * Set in onCreate and returned by getInstance; it holds the most recently created MainActivity
     * and is not cleared when that activity is destroyed.
     */
    private static Activity                 mInstance;
    private final String                    TAG = "MainActivity";
    /**
     * Keys under which onSaveInstanceState stores the browse state; the directory, path, password
     * and open flag are written only together.
     */
    private final String                    CURRENT_DIR = "curr_dir";
    private final String                    CURRENT_PATH = "curr_path";
    private final String                    CURRENT_PASS = "curr_pass";
    /**
     * Subdirectory of the app cache directory that receives exported files; exportFile creates it
     * on demand and deleteExportedFiles empties it in onDestroy.
     */
    private final String                    EXPORT_DIR = ".rdiexp";
    private final String                    ORIENTATION = "orient";
    private final String                    CONTAINER_STATE = "cont_st";
    /**
     * Request code sent with the WRITE_EXTERNAL_STORAGE request made on Android M and later.
     */
    private final int                       PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 101;
    private ListView                        mDirList;
    /**
     * Backing list of mAdapter; it is changed only on the UI thread, directly in getDataFromIntent
     * or inside runOnUiThread, and the adapter is then notified or replaced.
     */
    private ArrayList<String>               mList = null;
    private ArrayAdapter<String>            mAdapter = null;
    /**
     * Parsed listing of the directory last browsed; fillDirList keeps the previous value when JNI
     * returns nothing, and the item listener resolves tapped names and the parent directory
     * through it.
     */
    private ContainerDir                    mContainerDir = null;
    /**
     * Directory inside the container being shown; every assignment keeps a trailing slash, so
     * importFile can append a bare file name, e.g. "/docs/" plus "a.txt" gives "/docs/a.txt".
     */
    private String                          mCurrentDir = "/";
    /**
     * Container path and password taken from the launching intent; importFile reuses them when it
     * refreshes the list.
     */
    private String                          mCurrentPath = null;
    private String                          mCurrentPass = null;
    private static String                   mRootDirectory;
    /**
     * Orientation recorded in onResume; onPause compares against it to tell a rotation from
     * leaving the screen.
     */
    private int                             mOrientation = 0;
    /**
     * True once JNI.openVolume returned a non-null result; written on the worker thread in
     * fillDirList and reset in onPause after the volume is closed.
     */
    private boolean                         mContainerIsOpend = false;
    private boolean                         mOrientationIsChanged = false;

    /**
     * Returns the static instance set in onCreate, or null before any MainActivity has been
     * created.
     */
    public static Activity getInstance() {
        return mInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        /*
        Check permissions and prepare the directory list view
         */
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_main);
        mInstance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only asks for storage write permission; the request is asynchronous, so the list
            // setup below runs whatever the user answers.
            checkPermissions();
        }
        mDirList = (ListView) findViewById(R.id.dir_list);
        mDirList.setOnItemClickListener(mItemClickListener);
        // Created here because onResume, which always follows onCreate, fills it through
        // getDataFromIntent; the adapter itself is built later.
        mList = new ArrayList<String>();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        /*
        Open a new container passed with the intent
         */
        Log.d(TAG, "onNewIntent");
        // Replaces the stored intent so that later getIntent calls, in onResume and in the menu
        // handlers, see the new extras.
        setIntent(intent);
        // Loads the new container at once; fillDirList mounts only when mContainerIsOpend is
        // false, so with a volume already open it just browses mCurrentDir again.
        getDataFromIntent(intent);
    }

    @Override
    protected void onResume()
    {
        /*
        Get current configuration parameters, get data from intent
         */
        super.onResume();
        Log.d(TAG, "onResume");
        Log.d(TAG, "Current orinet "+getResources().getConfiguration().orientation);
        // Recorded on every resume so onPause can tell whether the configuration changed in
        // between.
        mOrientation = getResources().getConfiguration().orientation;
        Intent intent = getIntent();
        // Skips reloading while a container is mounted, so returning from another screen keeps the
        // current listing; after onPause has closed the volume the flag is false and the intent
        // extras mount it again.
        if(!mContainerIsOpend){
            getDataFromIntent(intent);
        }
    }

    @Override
    protected void onPause()
    {
        /* if user directed activity to background or exiting,
         close current container
         */
        super.onPause();
        Log.d(TAG, "onPause");
        try{
            // An orientation different from the one seen at resume means the pause belongs to a
            // rotation, so the volume is left mounted.
            if(getResources().getConfiguration().orientation != mOrientation){
                return;
            }
            if(mContainerIsOpend){
                // Any other pause, such as going to the background or finishing, unmounts an open
                // volume; clearing the flag below makes the next onResume mount it again from the
                // intent.
                JNI.closeVolume();
            }
            mContainerIsOpend = false;
            Log.d(TAG, "Close Volume");
        }
        catch (Exception e){
            AppLog.log(TAG + e.toString());
        }
    }

    @Override
    protected void onDestroy(){
        Log.d(TAG, "onDestroy");
        // Removes the copies that exportFile left in the cache subdirectory before the activity
        // goes away.
        deleteExportedFiles();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        /*
        Save the orientation and, if a container is set, its current state
         */
        super.onSaveInstanceState(savedInstanceState);
        Log.d(TAG, "onSaveInstanceState");
        // The orientation is always saved; the container state only when both path and password
        // are longer than one character.
        savedInstanceState.putInt(ORIENTATION, mOrientation);
        if(mCurrentPath!=null && mCurrentPath.length()>1 &&
                mCurrentPass!=null && mCurrentPass.length()>1){
            savedInstanceState.putString(CURRENT_DIR, mCurrentDir);
            savedInstanceState.putString(CURRENT_PATH, mCurrentPath);
            savedInstanceState.putString(CURRENT_PASS, mCurrentPass);
            savedInstanceState.putBoolean(CONTAINER_STATE, mContainerIsOpend);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        /* Get Actionbar menu */
        getMenuInflater().inflate(R.menu.main_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        /* Act according to a menu item*/
        Intent intent;
        switch(menuItem.getItemId())
        {
            case R.id.menu_open_container:
                intent = new Intent(this, ContainerChooser.class);
                // Passes on the storage root chosen in MainActivity1 so the chooser starts there;
                // the extra is null when this activity was started another way.
                intent.putExtra("top_dir", getIntent().getStringExtra("top_dir"));
                startActivity(intent);
                break;
            case R.id.menu_import:
                // The file dialog starts at the chosen storage root, or at primary external
                // storage when the intent carries none.
                String topDir = getIntent().getStringExtra("top_dir");
                new FileChooser(this).setFileListener(new FileChooser.FileSelectedListener() {
                    @Override
                    public void fileSelected(File file) {
                        // The destination is the bare file name appended to mCurrentDir, which
                        // already ends with a slash.
                        importFile(file.getAbsolutePath(), mCurrentDir + file.getName());
                    }
                }).showDialog(topDir != null ? topDir : Environment.getExternalStorageDirectory().getAbsolutePath());
                break;
            case R.id.menu_settings:
                intent = new Intent(this, SettingsActivity.class);
                // These two extras make the preference screen open directly on
                // MainPreferenceFragment without a header list.
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.MainPreferenceFragment.class.getName());
                intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                startActivity(intent);
                break;
            case R.id.menu_close_cont:
                closeContainer();
                break;
            case R.id.menu_about:
                intent = new Intent(this, About.class);
                startActivity(intent);
                break;
            case R.id.prev_container:
                openPreviousContainer();
                break;
            case R.id.show_app_log:
                Toast.makeText(this, "Please wait while loading", Toast.LENGTH_SHORT).show();
                AppLog.getLog();
                break;
        }
        return false;
    }

    /**
     * Reopens the container whose path and password fillDirList saved in the default preferences.
     * Null values (never saved) and empty ones (blanked by closeContainer) both fall back to the
     * chooser.
     */
    private void openPreviousContainer() {
        try{
            SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            String path = sPrefs.getString("path", null);
            String pass = sPrefs.getString("pass", null);
            if(path==null || pass==null){
                Intent intent = new Intent(this, ContainerChooser.class);
                startActivity(intent);
            }
            else if(path.isEmpty() || pass.isEmpty()){
                Intent intent = new Intent(this, ContainerChooser.class);
                startActivity(intent);
            }
            else {
                // A complete pair relaunches MainActivity with CLEAR_TOP and the pair as extras,
                // and this instance finishes, so the mount goes through the same getDataFromIntent
                // path as any other launch.
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("path", path);
                intent.putExtra("pass", pass);
                startActivity(intent);
                finish();
            }
        }
        catch (Exception e){
            AppLog.log(Log.getStackTraceString(e));
        }
    }

    /**
     * Blanks the saved path and password, which openPreviousContainer treats as no saved
     * container, then finishes; the volume itself is unmounted by onPause on the way out.
     */
    private void closeContainer() {
        /* From Actionbar menu*/
        try {
            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sPref.edit();
            editor.putString("path", "");
            editor.commit();
            editor.putString("pass", "");
            editor.commit();
            finish();
        }
        catch (Exception e){
            AppLog.log(Log.getStackTraceString(e));
        }
    }

    /**
     * Called from the browse threads started by the item listener, with the raw JNI listing. A
     * null listing still yields a ContainerDir for mCurrentDir and a single ".." row, so the user
     * can always go back up. Parsing runs on the calling thread; only the list change is posted to
     * the UI thread, because mList backs the attached adapter.
     */
    private void updateDirList(final String[] list){
        /*
        Rebuild the list after navigating to another directory
         */
        try {
            final String[] newList;
            if(list==null){
                mContainerDir = new ContainerDir(new String[0], mCurrentDir);
                newList = new String[1];
                newList[0] = "..";
            }
            else {
                mContainerDir = new ContainerDir(list, mCurrentDir);
                newList = mContainerDir.getDirList();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mList.clear();
                    for (String name : newList) {
                        mList.add(name);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
        catch (Exception e){
            AppLog.log(TAG + e.toString());
        }
    }

    /**
     * Runs JNI.importFile on a new thread, then refreshes with mountIfNot false. An open volume is
     * just browsed again, while a volume no longer marked open sends the user to the chooser with
     * the password error instead of being remounted.
     */
    private void importFile(final String srcFile, final String destFile) {
        /*
        Import a file into the container in the background, then refresh the list
         */
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try{
                    JNI.importFile(srcFile, destFile);
                    fillDirList(mCurrentPath, mCurrentPass, false);
                }
                catch (Exception e){
                    AppLog.log(Log.getStackTraceString(e));
                }
            }
        };
        Thread importThread = new Thread(task);
        importThread.start();
    }

    /**
     * Copies a container file out to the cache subdirectory on a new thread and opens the copy
     * with an app that handles its type.
     */
    private void exportFile(final String srcFile)
    {
        Thread exportThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File destinationDir = new File(getCacheDir(), EXPORT_DIR);
                    if (!destinationDir.exists()) {
                        destinationDir.mkdir();
                    }
                    // Keeps only the name after the last slash, e.g. "/docs/a.pdf" becomes
                    // "a.pdf", so every export lands flat in the one cache subdirectory.
                    String destFile = srcFile.substring(srcFile.lastIndexOf("/")+1);
                    String fileUri = JNI.exportFile(srcFile, destinationDir.getAbsolutePath()+"/"+destFile);
                    // A null result means the copy failed; the toast must be posted to the UI
                    // thread because this code runs on the worker.
                    if(fileUri==null){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, "Couldn't export the file", Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }
                    String ext = fileUri.substring(fileUri.lastIndexOf(".")+1);
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    String type = mime.getMimeTypeFromExtension(ext);
                    File fileWithinMyDir = new File(fileUri);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI
                    // even though the file sits in private cache storage.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // FileProvider turns the private cache file into a content URI; the authority
                    // must match a FileProvider declared for this package and the file must lie
                    // under one of its configured paths, or the call fails and the catch below
                    // logs it.
                    Uri uri = FileProvider.getUriForFile(
                            MainActivity.this,
                            "com.jalmeto.browser.fileprovider",
                            fileWithinMyDir);
                    Log.d(TAG, "uri:"+uri.toString());
                    if (type != null) {
                        intent.setDataAndType(uri, type);
                    } else {
                        intent.setDataAndType(uri, "*/*");
                    }
                    startActivity(intent);
                }
                catch (Exception e){
                    AppLog.log(Log.getStackTraceString(e));
                }
            }
        });
        exportThread.start();
    }

    /**
     * Empties the export subdirectory; since it runs from onDestroy, exported copies last only
     * until this activity is destroyed, and failed deletions are ignored.
     */
    private void deleteExportedFiles() {
        try{
            File destinationDir = new File(getCacheDir(), EXPORT_DIR);
            if (!destinationDir.exists()) {
                return;
            }
            File[] files = destinationDir.listFiles();
            if(files.length>0){
                for(File file : files){
                    file.delete();
                }
            }
        }
        catch (Exception e){
            AppLog.log(Log.getStackTraceString(e));
        }
    }

    private void getDataFromIntent(Intent intent) {
        /*
        Get path and password for container file
        Or show a hint to open a container
         */
        try
        {
            // An intent with a "path" extra mounts that container; copies of the strings are
            // handed to the worker thread.
            if(intent != null && intent.hasExtra("path"))
            {
                mCurrentPath = intent.getStringExtra("path");
                mCurrentPass = intent.getStringExtra("pass");
                fillDirList(new String(mCurrentPath), new String(mCurrentPass), true);
                Log.d(TAG, "Has extra path:"+mCurrentPath);
            }
            else{
                // Without a path the list shows one hint row and is disabled, so the hint cannot
                // be tapped as if it were a container entry.
                if(mList.size()>0){
                    mList.clear();
                }
                mList.add("Use menu to open a container");
                mAdapter = new ArrayAdapter<>(this, R.layout.list_item, mList);
                mDirList.setAdapter(mAdapter);
                mDirList.setEnabled(false);
            }
        }
        catch (Exception e)
        {
            AppLog.log(Log.getStackTraceString(e));
        }
    }

    /**
     * Runs on a new thread. With no volume mounted it calls JNI.openVolume only if mountIfNot is
     * set and both strings are non-null, and counts a non-null result as success. Any other
     * outcome, including mountIfNot false, restarts ContainerChooser with the path and the
     * password error and finishes this activity. With a mounted volume it browses mCurrentDir and
     * replaces the list on the UI thread.
     */
    private void fillDirList(final String path, final String pass, final boolean mountIfNot)
    {
        /*
        Query container for dirs and files list
         */
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, ".fillDirList: Container is opend "+mContainerIsOpend);
                    if (!mContainerIsOpend) {
                        String openRes = null;
                        if(mountIfNot &&  path!=null && pass!=null){
                            openRes = JNI.openVolume(path, pass);
                            Log.d(TAG, "Result "+openRes);
                        }
                        if(mountIfNot && openRes!=null){
                            mContainerIsOpend = true;
                            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            // Remembering defaults to true, so path and password are written to
                            // the default preferences unless the user turned the setting off;
                            // openPreviousContainer reads them back.
                            boolean rememberPass = sPref.getBoolean("pref_rememb_pass", true);
                            if(rememberPass) {
                                SharedPreferences.Editor editor = sPref.edit();
                                editor.putString("path", path);
                                editor.commit();
                                editor.putString("pass", pass);
                                editor.commit();
                            }
                        }
                        else {
                            Intent intent = new Intent(MainActivity.this, ContainerChooser.class);
                            intent.putExtra("path", path);
                            intent.putExtra("error", getString(R.string.error_check_pass));
                            // CLEAR_TOP brings back an existing chooser in the task by clearing
                            // the activities above it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                            return;
                        }
                    }
                    String[] rawFileList = JNI.browsePath(mCurrentDir);
                    // A null or empty listing leaves the previous mContainerDir in place, so the
                    // old entries are shown again rather than an empty list.
                    if (rawFileList != null && rawFileList.length > 0) {
                        mContainerDir = new ContainerDir(rawFileList, mCurrentDir);
                    }
                    else {
                        Log.d(TAG, ".fillDirList: couldn't get directory list from JNI");
                    }
                    String[] listOfFiles = null;
                    if (mContainerDir != null) {
                        listOfFiles = mContainerDir.getDirList();
                    }
                    else {
                        Log.d(TAG, ".fillDirList: mContainerDir is null");
                    }
                    // With no entries the screen is left unchanged; otherwise a fresh adapter is
                    // attached and the list enabled, undoing the disabled hint state set by
                    // getDataFromIntent.
                    if (listOfFiles != null && listOfFiles.length != 0) {
                        final String[] newList = listOfFiles;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!mList.isEmpty()) {
                                    mList.clear();
                                }
                                for (String name : newList) {
                                    mList.add(name);
                                }
                                mAdapter = new ArrayAdapter<>(MainActivity.this, R.layout.list_item, mList);
                                mDirList.setAdapter(mAdapter);
                                mDirList.setEnabled(true);
                            }
                        });
                    }
                    else {
                        Log.d(TAG, ".fillDirList: couldn't get string array from mContainerDir");
                    }
                }
                catch (Exception e){
                    AppLog.log(Log.getStackTraceString(e));
                }
            }
        };
        Thread queryThread = new Thread(task);
        queryThread.start();
    }

    /**
     * Handles a tap on a row of the current listing, reading its text from mAdapter and resolving
     * it through mContainerDir.
     */
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener()
    {
        /*
        Go to the parent directory, open a subdirectory
        or export the chosen file
         */

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            try {
                /* Get the selected item text from ListView */
                String item = mAdapter.getItem(position);
                // For ".." the parent from mContainerDir becomes mCurrentDir, with a slash added
                // unless it is the root: "/docs" gives "/docs/", while "/" stays "/". The browse
                // itself uses the parent without the trailing slash.
                if (item.equals("..")) {
                    final String path = mContainerDir.getParentDir();
                    if (path.equals("/")) {
                        mCurrentDir = path;
                    }
                    else {
                        mCurrentDir = path + "/";
                    }
                    if (path != null) {
                        Thread browseThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String[] strings = JNI.browsePath(path);
                                // The JNI browse runs off the UI thread; updateDirList posts the
                                // rebuilt list back.
                                updateDirList(strings);
                            }
                        });
                        browseThread.start();
                    }
                }
                else {
                    // Any other row is looked up by its displayed name. A directory becomes
                    // mCurrentDir with a trailing slash and is browsed on a new thread; a file
                    // goes to exportFile.
                    DirItem dirItem = mContainerDir.getItem(item);
                    if (dirItem.isDirectory()) {
                        final String path = dirItem.getPath();
                        mCurrentDir = path + "/";
                        Thread browseThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    updateDirList(JNI.browsePath(path));
                                }
                                catch (Exception e) {
                                    AppLog.log(TAG + e.toString());
                                }
                            }
                        });
                        browseThread.start();
                    }
                    else
                    {
                        exportFile(dirItem.getPath());
                    }
                }
            }
            catch (Exception e) {
                AppLog.log(TAG + e.toString());
            }
        }
    };


    /**
     * Asks for WRITE_EXTERNAL_STORAGE only when it is currently denied; an already granted
     * permission triggers no dialog.
     */
    private void checkPermissions() {
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                AppLog.log("MainActivity.checkPermission; permission is denied: WRITE_EXTERNAL_STORAGE");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
        catch (Exception e){
            AppLog.log(Log.getStackTraceString(e));
        }
    }
}
