/*
 * Checks the screens reached by explicit intent. MainActivity1 asks for storage write permission
 * and lists storage roots taken from getExternalFilesDirs. Picking a root opens MainActivity with
 * it as "top_dir", which is passed on to ContainerChooser. SDCardsList and UsbPermActivity are
 * only checked to open.
 */
package com.jalmeto.browser;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;

import static com.jalmeto.browser.TestHelpers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens a phone starts by explicit intent: MainActivity1, SDCardsList, UsbPermActivity */
@RunWith(RobolectricTestRunner.class)
public class SecondaryScreensTest
{
    /* A phone with a removable card beside its primary storage */
    public static class WithCard extends MainActivity1
    {
        /**
         * Adds a second app-specific folder so that MainActivity1 has two roots to list.
         */
        @Override
        public File[] getExternalFilesDirs(String type) {
            return new File[]{getExternalFilesDir(type), new File("/storage/0A1B-2C3D/Android/data/com.jalmeto.browser/files")};
        }
    }

    @Test
    public void storageRootOpensMainWhoseChooserStartsThere() throws Exception {
        MainActivity1 roots = Robolectric.buildActivity(MainActivity1.class).setup().get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(roots).getLastRequestedPermission().requestedPermissions[0]);
        ListView disks = roots.findViewById(R.id.disk_list);
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals(Arrays.asList(root), rows(disks));
        ListView withCard = Robolectric.buildActivity(WithCard.class).setup().get().findViewById(R.id.disk_list);
        // The card's row is its app folder path with the trailing Android/data/... part cut off.
        assertEquals(Arrays.asList(root, "/storage/0A1B-2C3D"), rows(withCard));
        shadowOf(disks).performItemClick(0);
        Intent open = next();
        // The tapped root is sent as the "top_dir" extra.
        assertEquals(root, open.getStringExtra("top_dir"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // MainActivity hands its "top_dir" on to ContainerChooser, so the browse dialog opens at
        // the chosen storage.
        shadowOf(main).clickMenuItem(R.id.menu_open_container);
        Intent chooser = next();
        assertEquals(ContainerChooser.class.getName(), chooser.getComponent().getClassName());
        assertEquals(root, chooser.getStringExtra("top_dir"));
    }

    @Test
    public void storageDiagnosticAndUsbScreensOpen() {
        SDCardsList cards = Robolectric.buildActivity(SDCardsList.class).setup().get();
        // The output view must stay empty, and a "getStorageVolumes" entry under the SDCardsList
        // tag shows that step ran.
        assertEquals("", ((TextView) cards.findViewById(R.id.out_screen)).getText().toString());
        assertTrue(ShadowLog.getLogsForTag("SDCardsList").stream().anyMatch(log -> log.msg.equals("getStorageVolumes")));
        UsbPermActivity usb = Robolectric.buildActivity(UsbPermActivity.class).setup().get();
        // UsbPermActivity must set exactly one view as its content.
        assertEquals(1, ((ViewGroup) usb.findViewById(android.R.id.content)).getChildCount());
    }
}
