/*
 * Robolectric tests for WayPointListActivity. Each test writes waypoint files into a temporary
 * WayPoints folder and starts the activity with the intent extras its caller passes. It then
 * drives the activity with touch-down events, list item clicks and dialog buttons, and idles the
 * main looper so queued UI work runs before anything is checked. latest and click idle the looper
 * around each step, and waitFor polls with real sleeps so results from background network work
 * reach the UI. The receive test serves a user's waypoint folder from a VendorServer and stops
 * that server in finally.
 */
package com.cyratia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyratia.stracks.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vendorserver.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class WayPointListActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes a one-line waypoint file named after the waypoint; spaces in the name become '~' so
     * it stays one whitespace-separated field, e.g. "Park Bench" gives "2024-05-01 10:30:00
     * Park~Bench 11.5 48.1 520.0".
     */
    File wayPoint(File dir, String name) throws Exception {
        File file = new File(dir, name + ".wpt");
        Files.write(file.toPath(), ("2024-05-01 10:30:00 " + name.replace(' ', '~') + " 11.5 48.1 520.0\n").getBytes());
        return file;
    }

    /** The activity as the main menu starts it, on a WayPoints folder beside tmp/. */
    WayPointListActivity start(File dir, int port, String password) {
        // The receive test later reads tmp.wpt from the activity's tmpDir, so this sibling folder
        // must exist before start.
        new File(dir.getParentFile(), "tmp").mkdir();
        Intent intent = new Intent().putExtra("extra_server_host", "127.0.0.1").putExtra("extra_server_port", port)
            .putExtra("extra_file_path", dir.getPath()).putExtra("extra_user_name", "anna")
            .putExtra("extra_password", password).putExtra("extra_language", "English").putExtra("extra_dialog_style", 2);
        // setup() runs create, start and resume, so the list is already filled when the activity
        // is returned.
        return Robolectric.buildActivity(WayPointListActivity.class, intent).setup().get();
    }

    /**
     * Depth-first, pre-order walk that collects every view of the type, subclasses included, so
     * get(0) is the first match in tree order; the loop condition skips children of views that are
     * not groups.
     */
    static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            views(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    /**
     * Joins the text of every TextView in the dialog with '|' after each, so tests can match a
     * message and its entries with contains or a regex such as "No such Waypoint on
     * server\\|+Lost\\|".
     */
    static String texts(Dialog dialog) {
        String all = "";
        for (TextView t : views(dialog.getWindow().getDecorView(), TextView.class, new ArrayList<>()))
            all += t.getText() + "|";
        return all;
    }

    /**
     * Idles first so a dialog posted to the main looper has been shown before the latest one is
     * read.
     */
    static AlertDialog latest() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idles after the press so the handler's posted work, such as a list refresh, has run.
     */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only an ACTION_DOWN event is sent, with no click, so the buttons must act on touch-down.
     */
    static void touch(Activity a, int id) {
        a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s), idling the looper each time so callbacks
     * posted from background threads run; the final assert fails the test if the condition never
     * held.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void listsWayPointFilesThenClearsAndRefreshes() throws Exception {
        File dir = folder.newFolder("WayPoints");
        wayPoint(dir, "Home");
        wayPoint(dir, "Park Bench");
        // The .txt file and the subfolder must not be listed, so the count stays at 2.
        Files.write(new File(dir, "notes.txt").toPath(), "x".getBytes());
        new File(dir, "old").mkdir();
        WayPointListActivity a = start(dir, 9667, "");
        ListView list = a.findViewById(R.id.wp_list);
        assertEquals(2, list.getCount());
        assertEquals("2 Waypoints", a.statusView.getText().toString());
        // Entries show the name without ".wpt", with Home before Park Bench.
        assertEquals("Park Bench", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());

        // Cancel only refreshes the list; OK deletes the plain files and keeps folders
        wayPoint(dir, "Lake");
        touch(a, R.id.wp_clear_button);
        // Lake was written after start, so "3 Waypoints" after Cancel shows that Cancel still
        // reloaded the folder.
        click(latest(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("3 Waypoints", a.statusView.getText().toString());
        touch(a, R.id.wp_clear_button);
        click(latest(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, list.getCount());
        assertEquals("0 Waypoints", a.statusView.getText().toString());
        // Only the subfolder survives the clear.
        assertEquals("[old]", java.util.Arrays.toString(dir.list()));
    }

    @Test
    public void returnsWaypointToShowOrNewWaypoint() throws Exception {
        File dir = folder.newFolder("WayPoints");
        File home = wayPoint(dir, "Home");
        WayPointListActivity a = start(dir, 9667, "");
        ListView list = a.findViewById(R.id.wp_list);
        list.performItemClick(null, 0, 0);
        // The first entry of the item's dialog returns the waypoint to show: result OK, its path,
        // the show flag, and the activity finishes.
        views(latest().getWindow().getDecorView(), ListView.class, new ArrayList<>()).get(0).performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(home.getPath(), shadowOf(a).getResultIntent().getStringExtra("extra_file_path"));
        assertTrue(shadowOf(a).getResultIntent().hasExtra("extra_show_waypoint"));
        assertTrue(a.isFinishing());

        a = start(dir, 9667, "");
        // The new button alone finishes the activity with the new-waypoint flag.
        touch(a, R.id.wp_new_button);
        assertTrue(shadowOf(a).getResultIntent().hasExtra("extra_new_waypoint"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void receivesFromServerAndChecksDeletedWaypoints() throws Exception {
        File data = folder.newFolder("server"), server = new File(data, "users/anna/waypoints");
        // One account line: user name, password, mail address.
        Files.write(new File(data, "accounts.txt").toPath(), "anna secret anna@mail.example\n".getBytes());
        server.mkdirs();
        wayPoint(server, "Home");
        wayPoint(server, "Park Bench");
        Files.write(new File(server, "Bad.wpt").toPath(), "note\n".getBytes());     // a short line is passed over
        VendorServer vendor = new VendorServer(data, 0, 0, 0);
        try {
            File dir = folder.newFolder("WayPoints");
            // Lost exists only locally, so the server check later reports it.
            wayPoint(dir, "Lost");
            WayPointListActivity a = start(dir, vendor.requestPort(), "wrong");

            // a refused login is shown, and nothing is received
            touch(a, R.id.wp_receive_button);
            click(latest(), AlertDialog.BUTTON_POSITIVE);
            // A wrong password must produce the login toast, close the progress dialog and leave
            // the single local file.
            waitFor(() -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
            waitFor(() -> !latest().isShowing());
            assertEquals(1, a.files.size());

            // The password is changed on the running session, with no restart of the activity.
            a.session.setPassword("secret");
            touch(a, R.id.wp_receive_button);
            click(latest(), AlertDialog.BUTTON_POSITIVE);
            Dialog progress = latest();
            // Two waypoints arrive from the server beside the local Lost; the short-line file is
            // not saved.
            waitFor(() -> a.files.size() == 3);
            assertFalse(progress.isShowing());
            assertEquals("[Home.wpt, Lost.wpt, Park Bench.wpt]", a.files.stream().map(File::getName).toList().toString());
            ProgressBar bar = views(progress.getWindow().getDecorView(), ProgressBar.class, new ArrayList<>()).get(0);
            // Bar max and progress are both the received file length divided by 10, so the bar
            // ends full; a 95-byte tmp.wpt would give 9 and 9.
            int total = (int) new File(a.tmpDir, "tmp.wpt").length();
            assertEquals(total / 10, bar.getMax());
            assertEquals(total / 10, bar.getProgress());

            // deleted with the server check: only the waypoint that the server lacks is reported
            for (String name : new String[] { "Home.wpt", "Lost.wpt" }) {
                // Item 0 each round: once Home is deleted, Lost moves up to item 0; dialog entry 1
                // asks to delete, and the checked box asks for the server check.
                a.<ListView>findViewById(R.id.wp_list).performItemClick(null, 0, 0);
                views(latest().getWindow().getDecorView(), ListView.class, new ArrayList<>()).get(0).performItemClick(null, 1, 1);
                AlertDialog confirm = latest();
                assertTrue(texts(confirm).contains("Delete " + name + "?"));
                views(confirm.getWindow().getDecorView(), CheckBox.class, new ArrayList<>()).get(0).setChecked(true);
                click(confirm, AlertDialog.BUTTON_POSITIVE);
                assertFalse(new File(dir, name).exists());
                // Gives the background server check time to finish before the next deletion.
                Thread.sleep(500);
            }
            waitFor(() -> texts(latest()).matches("No such Waypoint on server\\|+Lost\\|.*"));
            // Home exists on the server, so exactly one report appears, and it names Lost.
            assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> texts(d).contains("No such Waypoint")).count());
            assertEquals("[Park Bench.wpt]", a.files.stream().map(File::getName).toList().toString());
            assertEquals("1 Waypoints", a.statusView.getText().toString());

            // a refused receive brings back none of the deleted waypoints
            a.session.setPassword("wrong");
            touch(a, R.id.wp_receive_button);
            click(latest(), AlertDialog.BUTTON_POSITIVE);
            waitFor(() -> !latest().isShowing());
            // A refused receive restores neither Home nor Lost.
            assertEquals("[Park Bench.wpt]", java.util.Arrays.toString(dir.list()));
        }
        finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            vendor.stop();
        }
    }
}
