/*
 * Checks opening containers. Picking a tar in ContainerChooser's file dialog and entering its
 * password makes MainActivity list the tar's root. A new intent to a running MainActivity switches
 * container, and the switch holds across pause and resume. A wrong password or a plain file
 * returns to the chooser with an error. prev_container reopens the last container until close
 * forgets it.
 */
package com.jalmeto.browser;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

import static com.jalmeto.browser.TestHelpers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opening a container through ContainerChooser and the stand-in engine; previous and close */
@RunWith(RobolectricTestRunner.class)
public class OpenContainerTest
{
    @Test
    public void chosenContainerOpensWithItsPassword() throws Exception {
        File box = container("box.tar", "secret", "docs/a.txt", "A", "z.txt", "Z");
        ContainerChooser chooser = Robolectric.buildActivity(ContainerChooser.class).setup().get();
        chooser.findViewById(R.id.browse_button).performClick();
        // The dialog opens at external storage, where container() wrote box.tar.
        shadowOf(dialogList()).performItemClick(rows(dialogList()).indexOf("box.tar"));
        EditText path = chooser.findViewById(R.id.container_path);
        assertEquals(box.getAbsolutePath(), path.getText().toString());
        ((EditText) chooser.findViewById(R.id.container_pass)).setText("secret");
        chooser.findViewById(R.id.open_button).performClick();
        // The open button must finish the chooser right after it starts MainActivity.
        assertTrue(chooser.isFinishing());
        Intent open = next();
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, open.getFlags());
        // MainActivity is built from the extras the chooser sent, as a real start would deliver
        // them.
        MainActivity main = openMain(new File(open.getStringExtra("path")), open.getStringExtra("pass")).get();
        assertEquals(Arrays.asList("docs", "z.txt"), rows((ListView) main.findViewById(R.id.dir_list)));
    }

    @Test
    public void containerOfANewIntentIsTheOneReopenedOnResume() throws Exception {
        File first = container("first.tar", "pw", "one.txt", "1");
        File second = container("second.tar", "pw", "two.txt", "2");
        ActivityController<MainActivity> main = openMain(first, "pw");
        ListView list = main.get().findViewById(R.id.dir_list);
        // Delivering a second container through onNewIntent must replace the first listing.
        main.newIntent(new Intent(main.get(), MainActivity.class)
                .putExtra("path", second.getAbsolutePath()).putExtra("pass", "pw"));
        waitFor(() -> rows(list).equals(Arrays.asList("two.txt")));
        // The adapter is kept so the test can see resume load the listing again; the rows then
        // prove it reloaded the second container, not the one from the launch intent.
        ListAdapter shown = list.getAdapter();
        main.pause().resume();
        waitFor(() -> list.getAdapter() != shown);
        assertEquals(Arrays.asList("two.txt"), rows(list));
    }

    @Test
    public void wrongPasswordOrPlainFileGoesBackToChooser() throws Exception {
        File box = container("box.tar", "secret", "z.txt", "Z");
        // A wrong password finishes MainActivity and starts ContainerChooser with error_check_pass
        // and the same path, so only the password needs retyping.
        assertTrue(openMain(box, "wrong").get().isFinishing());
        Intent back = next();
        ContainerChooser chooser = Robolectric.buildActivity(ContainerChooser.class, back).setup().get();
        assertEquals(chooser.getString(R.string.error_check_pass), ((TextView) chooser.findViewById(R.id.error_text)).getText().toString());
        assertEquals(box.getAbsolutePath(), ((EditText) chooser.findViewById(R.id.container_path)).getText().toString());

        // A plain text file fails in another way: ContainerChooser starts, then a DialogActivity
        // carries the "is not a container" message, and next() takes them in that start order.
        File text = write(new File(Environment.getExternalStorageDirectory(), "note.txt"), "just text");
        assertTrue(openMain(text, "secret").get().isFinishing());
        assertEquals(ContainerChooser.class.getName(), next().getComponent().getClassName());
        Intent dialog = next();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(text.getAbsolutePath() + " is not a container", dialog.getStringExtra("dialog_msg"));
    }

    @Test
    public void previousReopensTheLastContainerUntilClosed() throws Exception {
        File box = container("box.tar", "secret", "z.txt", "Z");
        MainActivity main = openMain(box, "secret").get();
        // prev_container starts MainActivity again with the remembered path and password as
        // extras.
        shadowOf(main).clickMenuItem(R.id.prev_container);
        Intent reopen = next();
        assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals(box.getAbsolutePath(), reopen.getStringExtra("path"));
        assertEquals("secret", reopen.getStringExtra("pass"));

        // Closing finishes the activity and forgets the container, so a new MainActivity shows
        // only the hint row and prev_container falls back to the chooser.
        shadowOf(main).clickMenuItem(R.id.menu_close_cont);
        assertTrue(main.isFinishing());
        MainActivity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Arrays.asList("Use menu to open a container"), rows((ListView) empty.findViewById(R.id.dir_list)));
        shadowOf(empty).clickMenuItem(R.id.prev_container);
        assertEquals(ContainerChooser.class.getName(), next().getComponent().getClassName());
    }
}
