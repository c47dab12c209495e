/*
 * Tests FileExplorerActivity and FileViewerActivity on a temporary folder by clicking rows,
 * picking from long-press menus, tapping buttons and filling dialog fields. The helpers find a row
 * by its File's index in the activity's files list and walk the view tree depth-first to reach
 * menus and text fields. The main looper is idled after each step that posts work or a toast. The
 * tests cover browsing and returning a matching file, read-only versus editable folders, detecting
 * an SD card and handling an empty extension list, and the viewer rereading its file on a timer.
 */
package com.cyratia.share.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    static File write(File file, String text) throws Exception {
        // Overwrites any earlier content as UTF-8 and returns the file so that calls can be
        // chained.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    FileExplorerActivity start(File dir, String... extensions) {
        Intent intent = new Intent().putExtra("file_path", dir.getPath());
        // With no extensions given, no file_extensions extra is set at all; the SD card test
        // passes an empty list explicitly instead.
        if (extensions.length > 0)
            intent.putExtra("file_extensions", new ArrayList<>(Arrays.asList(extensions)));
        return Robolectric.buildActivity(FileExplorerActivity.class, intent).setup().get();
    }

    static void click(FileExplorerActivity a, String name) {
        // The position is the File's index in the activity's files list under the current folder;
        // no row view is passed.
        a.listView.performItemClick(null, a.files.indexOf(new File(a.currentDir, name)), 0);
    }

    /** Long-presses a row and picks an entry of its action menu. */
    static void action(FileExplorerActivity a, String name, int item) {
        // Calls the long-click listener directly. The menu is the first ListView in the newest
        // dialog, and item is used as both its position and its id. In these tests 0 opens, 1
        // shares, 2 deletes and 3 renames.
        a.listView.getOnItemLongClickListener().onItemLongClick(a.listView, null, a.files.indexOf(new File(a.currentDir, name)), 0);
        ListView menu = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, new ArrayList<>()).get(0);
        menu.performItemClick(null, item, item);
    }

    static void tap(View button) {
        // Sends a down and then an up event instead of calling performClick, so that handlers
        // listening for touches see a whole press.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * Pre-order walk: a parent is added before its children, and all matches go into the list that
     * is passed in.
     */
    static <T> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    /** Fills the latest dialog's text fields in order and presses its OK button. */
    static void confirm(String... texts) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = find(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        // Fills only the first texts.length fields in tree order; with no texts, the dialog is
        // simply confirmed.
        for (int i = 0; i < texts.length; i++) fields.get(i).setText(texts[i]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void browsesFoldersAndPicksMatchingFile() throws Exception {
        File home = folder.newFolder("home");
        File sub = new File(home, "sub");
        sub.mkdir();
        write(new File(sub, "ride.gpx"), "<gpx/>");
        File notes = write(new File(home, "notes.log"), "line one\nline two\n");
        FileExplorerActivity a = start(home, ".gpx", ".fit");
        // The subfolder comes before notes.log even though "n" sorts before "s", so folders are
        // listed first. notes.log is listed even though it matches neither extension.
        assertEquals(Arrays.asList(sub, notes), a.files);

        click(a, "sub");
        assertEquals(sub, a.currentDir);
        assertTrue(a.pathView.getText().toString().endsWith("/sub"));
        a.onBackPressed();
        assertEquals(home, a.currentDir);
        a.onBackPressed();
        // At the start folder, back keeps the folder and posts a toast, which idling delivers.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home, a.currentDir);
        assertEquals("Root Folder", ShadowToast.getTextOfLatestToast());

        // outside the devel mode the files are read only
        action(a, "notes.log", 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Read Only Access", ShadowToast.getTextOfLatestToast());

        action(a, "notes.log", 1);
        // The started activity carries the share intent in EXTRA_INTENT, and its file is a content
        // URI.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        // a file that doesn't match opens in the text viewer
        click(a, "notes.log");
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(FileViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer is built from the very intent the explorer started.
        FileViewerActivity v = Robolectric.buildActivity(FileViewerActivity.class, viewer).setup().get();
        assertEquals("line one\nline two\n", v.textView.getText().toString());

        click(a, "sub");
        click(a, "ride.gpx");
        // Picking a matching file returns both the file and its folder and closes the explorer.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(new File(sub, "ride.gpx").getPath(), shadowOf(a).getResultIntent().getStringExtra("file_path"));
        assertEquals(sub.getPath(), shadowOf(a).getResultIntent().getStringExtra("dir_path"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void editsFilesInDevelMode() throws Exception {
        File home = folder.newFolder("home");
        // Only this test's start folder holds this .sample file, and only here do rename, create
        // and delete go through.
        write(new File(home, "alex.sample"), "");
        write(new File(home, "a.txt"), "a");
        File dir = new File(home, "dir");
        new File(dir, "inner").mkdirs();
        write(new File(dir, "inner/x.txt"), "x");
        FileExplorerActivity a = start(home);
        // The button bar is the third child of the list's parent. Its children are new file, home
        // and exit.
        LinearLayout buttons = (LinearLayout) ((ViewGroup) a.listView.getParent()).getChildAt(2);

        action(a, "a.txt", 3);
        confirm("b.txt");
        assertFalse(new File(home, "a.txt").exists());
        assertTrue(a.files.contains(new File(home, "b.txt")));

        tap(buttons.getChildAt(0));
        // The new-file dialog has two fields, name and then content.
        confirm("new.txt", "hello");
        assertEquals("hello", new String(Files.readAllBytes(new File(home, "new.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(a.files.contains(new File(home, "new.txt")));

        action(a, "dir", 2);
        confirm();
        // Deleting the non-empty folder finishes after the click, so the loop sleeps and idles for
        // up to 5 s until the list drops it.
        for (int i = 0; i < 50 && a.files.contains(dir); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(dir.exists());
        assertFalse(a.files.contains(dir));

        // Home goes to the home folder, which in devel mode is one above the start folder
        tap(buttons.getChildAt(1));
        assertEquals(home.getParentFile(), a.currentDir);
        assertEquals("Exit", ((TextView) buttons.getChildAt(2)).getText().toString());
        tap(buttons.getChildAt(2));
        // Exit closes the explorer from wherever it is.
        assertTrue(a.isFinishing());
    }

    /** A device whose second app-specific folder lies on an SD card. */
    public static class TwoVolumes extends FileExplorerActivity {
        /**
         * Set before the activity is built, because getExternalFilesDirs uses it during setup.
         */
        static File card;
        @Override public File[] getExternalFilesDirs(String type) {
            // The second entry, on the card, is the one the activity takes as externalPath.
            return new File[] { new File(Environment.getExternalStorageDirectory(), "Android/data/x/files"), new File(card, "Android/data/x/files") };
        }
    }

    @Test
    public void findsSdCardTakesEmptyExtensionListAndSaysWhenNoAppOpensFile() throws Exception {
        File home = folder.newFolder("home");
        write(new File(home, "map.pdf"), "%PDF");
        TwoVolumes.card = folder.newFolder("card");
        // An empty extension list is passed, and the activity still opens.
        Intent intent = new Intent().putExtra("file_path", home.getPath()).putStringArrayListExtra("file_extensions", new ArrayList<>());
        FileExplorerActivity a = Robolectric.buildActivity(TwoVolumes.class, intent).setup().get();
        assertEquals(new File(TwoVolumes.card, "Android/data/x/files").getPath(), a.externalPath);

        // With nothing able to view a PDF, the open action fails and the toast names the MIME type
        // taken from the .pdf name.
        shadowOf(a.getApplication()).checkActivities(true);
        action(a, "map.pdf", 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No App for application/pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void viewerRereadsFileAtInterval() throws Exception {
        File log = write(folder.newFile("log.txt"), "one");
        // update_interval 2 means a reread every 2 s of looper time. After 1 s the old text is
        // still shown, and after 2 s the new one. Each line is shown followed by a newline.
        Intent intent = new Intent().putExtra("file_name", log.getPath()).putExtra("update_interval", 2);
        FileViewerActivity v = Robolectric.buildActivity(FileViewerActivity.class, intent).setup().get();
        write(log, "one\ntwo");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("one\n", v.textView.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("one\ntwo\n", v.textView.getText().toString());
    }
}
