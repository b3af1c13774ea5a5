/*
 * Checks browsing inside a tar container through MainActivity. Folders are listed before files,
 * and ".." leads back up. A tapped file is exported into the cache's ".rdiexp" folder and opened
 * with ACTION_VIEW through a FileProvider URI, and that folder is emptied on destroy. Also checks
 * importing a file from external storage into the folder shown. The listing rules of ContainerDir,
 * DirItem and FileChooser are checked directly, without a container. Containers come from
 * TestHelpers.container, and the shown lists are read with rows() and tap().
 */
package com.jalmeto.browser;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;

import static com.jalmeto.browser.TestHelpers.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Walking a container, exporting and importing files, and the listing rules beneath */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest
{
    /**
     * Exports land here; the path is computed for each test instance because each test has its own
     * cache folder.
     */
    private final File mExportDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), ".rdiexp");

    @Before
    public void forgetFileProviderRoots() throws Exception {
        /* FileProvider keeps its roots in a static map, which outlives a test here, while each
           test gets another cache folder, where exports go */
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so it is reached by reflection with setAccessible.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void walksFoldersAndBack() throws Exception {
        // The arguments are name and content pairs; names ending in '/' make empty folders, as
        // "apps/" and "docs/sub/deep/" do.
        File box = container("box.tar", "pw", "b.txt", "B", "A.txt", "A", "apps/", "",
                "docs/x.txt", "X", "docs/sub/y.txt", "Y", "docs/sub/deep/", "");
        ListView list = openMain(box, "pw").get().findViewById(R.id.dir_list);
        // The root has no ".." row; folders come first, then files, each group in ascending order.
        assertEquals(Arrays.asList("apps", "docs", "A.txt", "b.txt"), rows(list));
        assertEquals(Arrays.asList("..", "sub", "x.txt"), tap(list, "docs"));
        assertEquals(Arrays.asList("..", "deep", "y.txt"), tap(list, "sub"));
        // An empty folder shows only "..", which tap still accepts, since the rows changed.
        assertEquals(Arrays.asList(".."), tap(list, "deep"));
        assertEquals(Arrays.asList("..", "deep", "y.txt"), tap(list, ".."));
        assertEquals(Arrays.asList("..", "sub", "x.txt"), tap(list, ".."));
        assertEquals(Arrays.asList("apps", "docs", "A.txt", "b.txt"), tap(list, ".."));
    }

    @Test
    public void tappedFileIsExportedAndViewedUntilDestroy() throws Exception {
        // The content holds a newline and a non-ASCII character, so the byte comparison below
        // checks a byte-exact UTF-8 export.
        File box = container("box.tar", "pw", "docs/a.txt", "hello\n\u00e9", "gone.txt", "G");
        ActivityController<MainActivity> main = openMain(box, "pw");
        ListView list = main.get().findViewById(R.id.dir_list);
        tap(list, "docs");
        shadowOf(list).performItemClick(rows(list).indexOf("a.txt"));
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The expected URI uses the fileprovider authority with the "export" path segment, and the
        // MIME type follows from the .txt extension.
        assertEquals(Uri.parse("content://com.jalmeto.browser.fileprovider/export/a.txt"), view.getData());
        assertEquals("text/plain", view.getType());
        assertArrayEquals("hello\n\u00e9".getBytes("UTF-8"), Files.readAllBytes(new File(mExportDir, "a.txt").toPath()));

        tap(list, "..");
        File other = container("other.tar", "pw", "docs/a.txt", "A");
        // Overwriting the tar on disk with one that lacks gone.txt makes that export fail while
        // the list still shows the row.
        Files.copy(other.toPath(), box.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(list).performItemClick(rows(list).indexOf("gone.txt"));
        // The failure is reported by a toast that comes after a background step, so the test polls
        // for it.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Couldn't export the file", ShadowToast.getTextOfLatestToast());
        // A failed export must leave no file behind.
        assertFalse(new File(mExportDir, "gone.txt").exists());

        main.pause().stop().destroy();
        // Destroying MainActivity must empty the export folder, a.txt included.
        assertEquals(0, mExportDir.list().length);
    }

    @Test
    public void importedFileIsListedAndExportsTheSameBytes() throws Exception {
        File box = container("box.tar", "pw", "docs/x.txt", "X");
        // The file is written at the external storage root, where the import dialog opens.
        write(new File(Environment.getExternalStorageDirectory(), "new.txt"), "imported\n");
        MainActivity main = openMain(box, "pw").get();
        ListView list = main.findViewById(R.id.dir_list);
        tap(list, "docs");
        shadowOf(main).clickMenuItem(R.id.menu_import);
        // menu_import shows the FileChooser dialog; picking new.txt adds it to the folder shown,
        // here "docs".
        shadowOf(dialogList()).performItemClick(rows(dialogList()).indexOf("new.txt"));
        waitFor(() -> rows(list).contains("new.txt"));
        // The imported file sorts among the existing files, below "..".
        assertEquals(Arrays.asList("..", "new.txt", "x.txt"), rows(list));
        shadowOf(list).performItemClick(rows(list).indexOf("new.txt"));
        // Taking the VIEW intent waits until the export has finished, before its bytes are read.
        next();
        assertEquals("imported\n", new String(Files.readAllBytes(new File(mExportDir, "new.txt").toPath()), "UTF-8"));
    }

    @Test
    public void containerDirListsParentThenSortedFoldersThenFiles() {
        // ContainerDir gets the entry names inside one folder, with a trailing '/' marking a
        // subfolder, plus the folder's own path ending in '/'.
        ContainerDir root = new ContainerDir(new String[]{"b.txt", "z/", "a/", "A.txt"}, "/");
        assertEquals(Arrays.asList("a", "z", "A.txt", "b.txt"), Arrays.asList(root.getDirList()));
        // The root is its own parent.
        assertEquals("/", root.getParentDir());
        ContainerDir docs = new ContainerDir(new String[]{"x.txt", "sub/"}, "/docs/");
        assertEquals(Arrays.asList("..", "sub", "x.txt"), Arrays.asList(docs.getDirList()));
        // For "/docs/" the parent is "/", and for "/docs/sub/" it is "/docs"; the trailing slash
        // is dropped first.
        assertEquals("/", docs.getParentDir());
        assertTrue(docs.getItem("sub").isDirectory());
        assertEquals("/docs/sub", docs.getItem("sub").getPath());
        assertEquals("/docs/x.txt", docs.getItem("x.txt").getPath());
        assertEquals("/docs", new ContainerDir(new String[]{"y.txt"}, "/docs/sub/").getParentDir());
        // An empty name array gives an empty list, but null gives null, so callers must handle
        // both cases.
        assertEquals(0, new ContainerDir(new String[0], "/").getDirList().length);
        assertNull(new ContainerDir(null, "/").getDirList());
    }

    @Test
    public void dirItemNamesAndParents() {
        // A trailing '/' marks a directory and is dropped from the path and the name.
        DirItem dir = new DirItem("/a/b/");
        assertTrue(dir.isDirectory());
        assertEquals("/a/b", dir.getPath());
        assertEquals("b", dir.getName());
        // The folder "/a/b/" is expected to report "/" as its parent, the file "/a/b/c" reports
        // "/a", and "/c" reports no parent at all.
        assertEquals("/", dir.getParent());
        assertTrue(dir.hasParent());
        DirItem file = new DirItem("/a/b/c");
        assertFalse(file.isDirectory());
        assertEquals("/a", file.getParent());
        assertFalse(new DirItem("/c").hasParent());
    }

    @Test
    public void fileChooserFiltersByExtensionAndHidesParentAtTop() throws Exception {
        File top = new File(Environment.getExternalStorageDirectory(), "top");
        // The set mixes letter cases, a .bin file that must be hidden, and folders; "Asub" holds
        // only a .bin file and is still listed.
        for (String name : new String[]{"b.TXT", "a.txt", "c.bin", "sub/d.txt", "Asub/e.bin"}) {
            write(new File(top, name), name);
        }
        File[] chosen = new File[1];
        FileChooser chooser = new FileChooser(Robolectric.buildActivity(ContainerChooser.class).setup().get());
        // The filter ignores case: b.TXT stays and c.bin is hidden.
        chooser.setExtension(".txt");
        chooser.setFileListener(file -> chosen[0] = file).showDialog(top.getAbsolutePath());
        ListView list = dialogList();
        // The top folder given to showDialog has no ".." row; folders come before files, each
        // group sorted.
        assertEquals(Arrays.asList("Asub", "sub", "a.txt", "b.TXT"), rows(list));
        assertEquals(Arrays.asList("..", "d.txt"), tap(list, "sub"));
        assertEquals(Arrays.asList("Asub", "sub", "a.txt", "b.TXT"), tap(list, ".."));
        // Row 3 is b.TXT; the listener receives it as a full File under top.
        shadowOf(list).performItemClick(3);
        assertEquals(new File(top, "b.TXT"), chosen[0]);
    }
}
