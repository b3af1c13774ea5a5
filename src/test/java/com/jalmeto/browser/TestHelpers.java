/*
 * Shared helpers for the Robolectric tests. container() builds password-protected tar containers
 * with the system tar. openMain, tap and next start activities or click, then poll with waitFor,
 * which idles the main looper between short sleeps so results posted from the app's background
 * threads get delivered. rows and dialogList read what the lists show.
 */
package com.jalmeto.browser;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers of the tests: containers made with tar as the README says, and waiting for the app's
 * background threads while the main looper runs
 */
class TestHelpers
{
    /**
     * Robolectric records permission requests as started activities with this action, and next()
     * skips them.
     */
    static final String PERMISSION_REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS";

    /* Writes files (name, content pairs; a name ending in '/' is a folder) and ".password" into a
       new folder on external storage, then tars them into container name there */
    static File container(String name, String pass, String... files) throws Exception {
        // The sources go into a folder named after the container plus ".src", beside where the tar
        // is written.
        File dir = new File(Environment.getExternalStorageDirectory(), name + ".src");
        write(new File(dir, ".password"), pass);
        // files holds pairs, so i steps by 2; a folder entry still needs a content slot, which is
        // ignored.
        for (int i = 0; i < files.length; i += 2) {
            File file = new File(dir, files[i]);
            if (files[i].endsWith("/")) {
                file.mkdirs();
            }
            else {
                write(file, files[i + 1]);
            }
        }
        // tar runs inside the source folder and writes to "../name", so entry names are relative,
        // with ".password" archived first.
        List<String> cmd = new ArrayList<>(Arrays.asList("tar", "--format=ustar", "-cf", "../" + name, ".password"));
        String[] top = dir.list();
        // The remaining entries follow in sorted order, so each build archives them in the same
        // order.
        Arrays.sort(top);
        for (String entry : top) {
            if (!entry.equals(".password")) {
                cmd.add(entry);
            }
        }
        // A non-zero tar exit fails the test; inheritIO passes tar's messages through.
        assertEquals(0, new ProcessBuilder(cmd).directory(dir).inheritIO().start().waitFor());
        return new File(dir.getParentFile(), name);
    }

    static File write(File file, String content) throws Exception {
        // Missing parent folders are created, so nested names such as "docs/sub/y.txt" work.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes("UTF-8"));
        out.close();
        return file;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s; on timeout it returns without failing, and the
        // caller's assertion reports the problem.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle delivers anything posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // A list without an adapter gives an empty result.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return rows;
    }

    /* Starts MainActivity as ContainerChooser does and waits for its list or its finish */
    static ActivityController<MainActivity> openMain(File box, String pass) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("path", box.getAbsolutePath());
        intent.putExtra("pass", pass);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.dir_list);
        // Returns once rows appear or the activity finishes after a failed open, or when the
        // waitFor limit runs out.
        waitFor(() -> !rows(list).isEmpty() || activity.isFinishing());
        return controller;
    }

    /* Taps a row of a list and waits until the list shows other rows */
    static List<String> tap(ListView list, String row) throws Exception {
        List<String> before = rows(list);
        shadowOf(list).performItemClick(before.indexOf(row));
        // The rows must be non-empty and differ from before, so a click that leaves the rows
        // unchanged waits out the full limit.
        waitFor(() -> !rows(list).isEmpty() && !rows(list).equals(before));
        return rows(list);
    }

    /* The list of the last dialog shown (FileChooser's) */
    static ListView dialogList() {
        // FileChooser's dialog holds its list as the first child of its content view.
        return (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    /* The latest activity started that is not yet taken, permission requests left out */
    static Intent next() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        waitFor(() -> {
            // Permission requests are dropped inside the polled condition, so a request made
            // during the wait does not end it.
            while (app.peekNextStartedActivity() != null
                    && PERMISSION_REQUEST.equals(app.peekNextStartedActivity().getAction())) {
                app.getNextStartedActivity();
            }
            return app.peekNextStartedActivity() != null;
        });
        // The intent is taken off the queue, so the next call sees the following one; it is null
        // if none arrived in time.
        return app.getNextStartedActivity();
    }
}
