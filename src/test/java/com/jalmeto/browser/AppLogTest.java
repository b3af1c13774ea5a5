/*
 * Checks the log screen end to end. Opening a container writes a timestamped line. The menu item
 * shows a toast and starts ShowAppLog, whose text must survive recreation and be sent by mail, and
 * whose buffer in RDApplication must be null once the screen is destroyed. Also checks that a
 * message from JNI.jniDialogMessage starts DialogActivity with an alert that finishes the activity
 * when cancelled.
 */
package com.jalmeto.browser;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.jalmeto.browser.TestHelpers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app log and its screen, and the engine's messages in DialogActivity */
@RunWith(RobolectricTestRunner.class)
public class AppLogTest
{
    @Test
    public void logScreenShowsMailsAndClearsTheLog() throws Exception {
        File box = container("box.tar", "pw", "a.txt", "A");
        MainActivity main = openMain(box, "pw").get();
        shadowOf(main).clickMenuItem(R.id.show_app_log);
        // The toast appears at once, before the background read ends, so it is checked before
        // next() waits for ShowAppLog.
        assertEquals("Please wait while loading", ShadowToast.getTextOfLatestToast());
        Intent show = next();
        assertEquals(ShowAppLog.class.getName(), show.getComponent().getClassName());
        ActivityController<ShowAppLog> screen = Robolectric.buildActivity(ShowAppLog.class, show).setup();
        String log = ((TextView) screen.get().findViewById(R.id.logs_view)).getText().toString();
        // (?s) lets .* cross newlines, so the opened line may sit anywhere in the log; the digits
        // pattern matches AppLog's timestamp.
        assertTrue(log, log.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d JNI, openVolume: opened "
                + box.getAbsolutePath() + "\n.*"));
        // After recreation the view must show exactly the same text as before.
        screen.recreate();
        assertEquals(log, ((TextView) screen.get().findViewById(R.id.logs_view)).getText().toString());

        screen.get().findViewById(R.id.fab).performClick();
        Intent chooser = next();
        // The send button wraps an ACTION_SEND intent in a chooser and carries the whole log as
        // EXTRA_TEXT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(log, mail.getStringExtra(Intent.EXTRA_TEXT));
        screen.get().finish();
        // The activity is finished first and then driven through destroy; after that,
        // RDApplication must hold no log buffer.
        screen.pause().stop().destroy();
        assertNull(RDApplication.getInstance().getLogBuffer());
    }

    @Test
    public void dialogShowsTheEngineMessageUntilCancel() throws Exception {
        JNI.jniDialogMessage("some text");
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, next()).setup().get();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("some text", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The click's effect is delivered through the main looper, so the looper is idled before
        // isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // A DialogActivity started with no message must finish at once.
        assertTrue(Robolectric.buildActivity(DialogActivity.class).setup().get().isFinishing());
    }
}
