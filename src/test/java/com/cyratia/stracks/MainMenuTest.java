package com.cyratia.stracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.cyratia.activity.TrackListActivity;
import com.cyratia.activity.WayPointListActivity;
import com.cyratia.share.activity.CrashReportActivity;
import com.cyratia.share.activity.FileExplorerActivity;
import com.cyratia.share.activity.FileViewerActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import start.Host;

/** The main menu and the dialogs it opens (issue 15). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainMenuTest {
    private final Host host = new Host();

    private sTracksActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sTracksActivity a = Robolectric.buildActivity(sTracksActivity.class).setup().get();
        host.settle(4);
        return a;
    }

    /** Opens the header's main menu and picks the entry with this title. */
    private static void pick(sTracksActivity a, String title) {
        a.findViewById(R.id.header_menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    /** The texts of the latest dialog's views, one a line. */
    static String dialogText() {
        StringBuilder text = new StringBuilder();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
    }

    private static ShadowActivity.IntentForResult started(sTracksActivity a, Class<?> cls, int request) {
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        assertEquals(request, next.requestCode);
        return next;
    }

    @Test
    public void menuEntriesStartTheirScreens() throws Exception {
        sTracksActivity a = start();
        pick(a, "Tracks");
        Intent tracks = started(a, TrackListActivity.class, 9002).intent;
        assertEquals(a.tracksDir.getPath(), tracks.getStringExtra("extra_track_folder"));
        pick(a, "Courses");
        started(a, TrackListActivity.class, 9008);

        pick(a, "Waypoints");
        Intent wpt = started(a, WayPointListActivity.class, 9004).intent;
        assertEquals(a.wayPointsDir.getPath(), wpt.getStringExtra("extra_file_path"));
        assertEquals(9667, wpt.getIntExtra("extra_server_port", 0));

        pick(a, "App Info");
        Intent info = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:" + a.getPackageName(), info.getDataString());
        pick(a, "App Folder");
        Intent folder = shadowOf(a).getNextStartedActivity();
        assertEquals(FileExplorerActivity.class.getName(), folder.getComponent().getClassName());
        assertEquals(a.programFolder.getPath(), folder.getStringExtra("file_path"));

        java.nio.file.Files.write(a.crashReportFile.toPath(), "java.lang.RuntimeException: boom".getBytes());
        pick(a, "Crash Report");
        Intent crash = shadowOf(a).getNextStartedActivity();
        assertEquals(CrashReportActivity.class.getName(), crash.getComponent().getClassName());
        assertEquals("java.lang.RuntimeException: boom\n", crash.getStringExtra("CrashText"));
        assertEquals(a.logFileSave.getPath(), crash.getStringExtra("Log1Path"));
        pick(a, "Log File");
        Intent log = shadowOf(a).getNextStartedActivity();
        assertEquals(FileViewerActivity.class.getName(), log.getComponent().getClassName());
        assertEquals(a.logFile.getPath(), log.getStringExtra("file_name"));
        pick(a, "Live Page");
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().endsWith("/create_page.cgi?cmd=prof2&trk=live"));
        pick(a, "Statistics");
        assertTrue(dialogText().contains("0.00 km"));

        pick(a, "Charts");
        host.settle(0.5);
        assertEquals(5, a.currentPage);

        pick(a, "About");
        host.settle(0.5);
        assertEquals(View.VISIBLE, a.startView.getVisibility());
        assertTrue(((TextView) a.startView.findViewById(R.id.sTracksLabel4)).getText().toString().startsWith("Version "));
    }

    @Test
    public void homeAndWaypointSaveThePosition() throws Exception {
        sTracksActivity a = start();
        Location fix = new Location("gps");
        fix.setLatitude(48.1);
        fix.setLongitude(11.5);
        fix.setAltitude(520);
        fix.setAccuracy(5);
        host.fix(fix);
        host.settle(10); // the service holds fixes back while it waits for the elevation tile
        pick(a, "Home");
        pick(a, "Waypoint");
        File home = new File(a.waypointDir, "Home.wpt");
        assertTrue(home.isFile());
        geo.TrackPoint read = new geo.TrackPoint();
        assertTrue(read.read(home));
        assertEquals(48.1, read.getLocation().getLatitude(), 1e-6);
        assertEquals(1, a.waypointDir.list((d, n) -> n.startsWith("Waypoint")).length);
    }

    /** Opens the settings list and taps the entry at this position. */
    private AlertDialog entry(sTracksActivity a, int position) {
        pick(a, "Settings");
        a.configDialog.getListView().performItemClick(null, position, position);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(0.2);
    }

    @Test
    public void settingsAreSavedAndReadBackAtTheNextStart() throws Exception {
        sTracksActivity a = start();
        AlertDialog d = entry(a, 1); // views
        SeekBar border = (SeekBar) find(d.getWindow().getDecorView(), SeekBar.class, 0);
        border.setProgress(4);
        shadowOf(border).getOnSeekBarChangeListener().onStopTrackingTouch(border);
        ok(d);
        d = entry(a, 2); // recording: its OK goes through the HRV reset listener
        ((CheckBox) d.findViewById(R.id.recording_check_39)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.recording_check_time)).setChecked(true);
        ((SeekBar) d.findViewById(R.id.recording_seek_time)).setProgress(30);
        ok(d);
        d = entry(a, 4); // sound
        ((EditText) d.findViewById(R.id.range)).setText("200");
        ((CheckBox) d.findViewById(R.id.usewatch)).setChecked(true);
        ok(d);
        d = entry(a, 5); // options: imperial units
        ((RadioGroup) find(d.getWindow().getDecorView(), RadioGroup.class, 0)).check(2001);
        ok(d);
        d = entry(a, 6); // user data
        ((EditText) d.findViewById(R.id.profile_field_70)).setText("72.5");
        ((EditText) d.findViewById(R.id.profile_field_39)).setText("07.03.1980");
        ok(d);
        d = entry(a, 9); // advanced: reset the home position
        ((CheckBox) find(d.getWindow().getDecorView(), CheckBox.class, 3)).setChecked(true);
        ok(d);
        a.finish();
        host.settle(1);

        sTracksActivity b = start();
        assertEquals(5, b.fieldBorder);
        assertTrue(b.autoStart);
        assertEquals(1, b.lapMode);
        assertEquals(30, b.lapMinutes);
        assertEquals(200, b.signalRange);
        assertTrue(b.useWatch);
        assertEquals(1, b.unitSystem);
        assertEquals(72.5f, b.weight, 0.01f);
        assertEquals("07.03.1980", new java.text.SimpleDateFormat("dd.MM.yyyy").format(b.dateOfBirth));
        assertTrue(b.homePositionUnset);
    }

    /** The view of this class at this index, in the order of the view tree. */
    static View find(View view, Class<?> cls, int[] index) {
        if (cls.isInstance(view) && index[0]-- == 0) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), cls, index);
                if (found != null) return found;
            }
        return null;
    }

    static View find(View view, Class<?> cls, int index) {
        return find(view, cls, new int[] {index});
    }
}
