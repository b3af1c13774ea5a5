/*
 * Runs the app's start in Robolectric. With -Dpath it opens that container using -Dpass, or an
 * empty password when none is given. It waits until rows appear or MainActivity finishes, prints
 * the chooser's error if the open failed, then prints every row shown.
 */
package com.jalmeto.browser;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.jalmeto.browser.TestHelpers.*;

/**
 * The app's start (see README): runs it in Robolectric as a phone would, optionally with a
 * container and its password (-Dpath=... -Dpass=...), and prints the rows that the screen shows.
 * Plain `mvn test` does not run it: its name matches none of surefire's test patterns.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception {
        String path = System.getProperty("path");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (path != null) {
            intent.putExtra("path", path);
            intent.putExtra("pass", System.getProperty("pass", ""));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ListView list = main.findViewById(R.id.dir_list);
        // Without a path there is nothing to load, so the wait ends at once and only the hint row
        // is printed.
        waitFor(() -> path == null || !rows(list).isEmpty() || main.isFinishing());
        if (main.isFinishing()) {
            // A finish means the open failed and ContainerChooser was started with an "error"
            // extra.
            Intent chooser = next();
            System.out.println("Opened " + chooser.getComponent().getShortClassName() + ": " + chooser.getStringExtra("error"));
        }
        for (String row : rows(list)) {
            System.out.println(row);
        }
    }
}
