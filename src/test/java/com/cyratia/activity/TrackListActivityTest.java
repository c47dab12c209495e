/*
 * Robolectric tests of the track list screen, driven through its intent extras, row adapter, menus
 * and dialogs against files in a temporary folder. Fixtures write tracks with TrackFileWriter and
 * summarize them, build FIT files with TrackWriter and a small GPX file. They also start servers
 * from the vendorserver and stravaserver packages for the server and Strava tabs. The screen loads
 * rows and details off the main thread, so each step idles the main looper and polls with waitFor
 * until the expected state appears. Rows and menu items are picked by position, so the assertions
 * depend on the order the screen gives them.
 */
package com.cyratia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import track.TrackFile;
import track.TrackFileWriter;

@RunWith(RobolectricTestRunner.class)
public class TrackListActivityTest {
    /**
     * Each test gets a fresh root folder that is removed afterwards, so files from one test are
     * never seen by the next.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    File tracks;
    org.robolectric.android.controller.ActivityController<TrackListActivity> controller;
    /**
     * B's start time is later than A's, and the list shows B first, as
     * localListShowsRowsHeaderAndSelection asserts.
     */
    static final String A = "2023-11-14-22-13.trk", B = "2023-11-15-08-00.trk";

    @Before
    public void folders() throws Exception {
        tracks = new File(folder.getRoot(), "Tracks");
        // mkdirs on Tracks/Trash also creates Tracks. The other folders are siblings of Tracks
        // under the root, where the course, temporary and export files of these tests land.
        for (String dir : new String[] {"Tracks/Trash", "Courses", "tmp", "export", "log"})
            new File(folder.getRoot(), dir).mkdirs();
    }

    /** A summarized track of n points, 100 m and 5 m of ascent apart, 60 s each. */
    static File track(File dir, String name, int n) throws Exception {
        // The writer overwrites an existing file. recordingRowRefreshesEverySecond relies on this
        // to grow the same track.
        File file = new File(dir, name);
        TrackFileWriter writer = new TrackFileWriter(file);
        // No label and no description, so the header is just the name line followed by the fixed
        // scale lines.
        writer.writeHeader("Run", null, null);
        long t0 = 1_700_000_000_000L;
        for (int i = 0; i < n; i++) {
            Location l = new Location("gps");
            // 0.0009 degrees of latitude is about 100 m, matching the distance of 100 × i passed
            // below.
            l.setLatitude(48 + i * 0.0009);
            l.setLongitude(11);
            l.setAltitude(500 + 5 * i);
            l.setTime(t0 + 60000L * i);
            // The eight-argument addPoint writes kind-0 samples. With n = 11, the last point has
            // distance 1000 m, ascent 50 m and time t0 + 600 s.
            writer.addPoint(l.getTime(), l, l.getAltitude(), 1.6, 100 * i, 5 * i, 0, 0);
        }
        writer.close();
        // Runs on the closed file, so the summary covers every point written.
        new TrackFile(file).summarize();
        return file;
    }

    Intent intent(File dir) {
        // The port is only a default. intent(dir, server) replaces it with a running server's
        // port.
        return new Intent().putExtra("extra_track_folder", dir.getPath()).putExtra("extra_server_port", 9667);
    }

    /**
     * Polls up to 200 times, 50 ms apart, which is about 10 s. Each pass idles the main looper so
     * that results posted from background work get applied. The final idle and assert make a
     * timeout fail the test instead of passing silently.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** Starts the list and waits for its detail pass. */
    TrackListActivity start(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(TrackListActivity.class, intent).setup();
        TrackListActivity a = controller.get();
        // The detail pass is done once the list is ready, every file has a label and the header
        // has text. Waiting only for listReady would read rows still missing their details.
        waitFor(() -> a.listReady && a.trackLabels.size() == a.trackFiles.size() && a.headerTitle.getText().length() > 0);
        return a;
    }

    static String rowText(TrackListActivity a, int pos) {
        // A null convertView makes the adapter build a new row, so the text reflects the current
        // label and not a reused view.
        View row = a.listAdapter.getView(pos, null, a.trackList);
        return ((TextView) row.findViewById(2131165597)).getText().toString();
    }

    static int rowColour(TrackListActivity a, int pos) {
        View row = a.listAdapter.getView(pos, null, a.trackList);
        return ((TextView) row.findViewById(2131165597)).getCurrentTextColor();
    }

    static void touch(Activity a, int id) {
        // Only an ACTION_DOWN event is sent, so the touched view must react on touch down. The
        // idle lets the work it posts run before the caller checks.
        a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that also tests the view itself. Returns the first match, or null
        // when no view of the type is found.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static boolean shows(View view, String text) {
        // The whole text must be equal, not merely contain the string.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    static Dialog dialog() {
        // Idling first shows any dialog that was posted to the main looper, so the latest dialog
        // is the one just opened.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps row pos and picks item of its menu. */
    static void menu(TrackListActivity a, int pos, int item) {
        // Clicking the row opens its menu dialog. The position is passed as both position and id,
        // since the row view is not needed.
        a.trackList.performItemClick(null, pos, pos);
        // The menu items are taken from the first ListView in the dialog's view tree.
        find(dialog().getWindow().getDecorView(), ListView.class).performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(int button) {
        press(dialog(), button);
    }

    static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void localListShowsRowsHeaderAndSelection() throws Exception {
        track(tracks, A, 11);
        track(tracks, B, 31);
        TrackListActivity a = start(intent(tracks).putExtra("extra_selected_track", A));
        // B has 31 points, giving 3000 m, 30 minutes and 150 m of ascent. A has 11 points, giving
        // 1000 m, 10 minutes and 50 m.
        assertEquals("2023-11-15 08:00   3.0 km  0:30 h   150 m", rowText(a, 0));
        assertEquals("2023-11-14 22:13   1.0 km  0:10 h    50 m", rowText(a, 1));
        // Totals are 1 + 3 = 4 km and 50 + 150 = 200 m of ascent over the two tracks.
        assertEquals("2 Tracks       4 km      200 \u2191m", a.headerTitle.getText().toString());
        assertEquals(a.localPlainColor, rowColour(a, 0));
        // A was passed as the selected track, so its row uses the selected colour while B keeps
        // the plain local colour.
        assertEquals(a.selectedColor, rowColour(a, 1));
    }

    @Test
    public void recordingRowRefreshesEverySecond() throws Exception {
        track(tracks, A, 5);
        TrackListActivity a = start(intent(tracks).putExtra("extra_current_track", A));
        String before = rowText(a, 0);
        // The track being recorded shows its file size in kb instead of its statistics.
        assertTrue(before.endsWith(" kb"));
        // Rewriting the same file with 50 points enlarges it, and the row must pick that up
        // without any user action.
        track(tracks, A, 50);
        waitFor(() -> !rowText(a, 0).equals(before));
        // closed, the list refreshes no more
        controller.destroy();
        // After destroy, the label is captured and the file is grown again. A wait of 1.5 s covers
        // more than one refresh period, yet the label must stay the same.
        String closed = a.trackLabels.get(0);
        track(tracks, A, 80);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(closed, a.trackLabels.get(0));
    }

    @Test
    public void coursesModeListsCoursesWithTheCourseMenu() throws Exception {
        File courses = new File(folder.getRoot(), "Courses");
        track(courses, "Alps.trk", 5);
        TrackListActivity a = start(intent(courses));
        // A course row starts with the name padded to a fixed width, not with a start time.
        assertTrue(rowText(a, 0).startsWith("Alps            "));
        assertEquals("1  Course", a.headerTitle.getText().toString());
        // The Strava tab is hidden in courses mode.
        assertEquals(View.GONE, a.stravaTab.getVisibility());
        a.trackList.performItemClick(null, 0, 0);
        ListView items = find(dialog().getWindow().getDecorView(), ListView.class);
        assertEquals("Load Course", items.getAdapter().getItem(0));
    }

    @Test
    public void trashTabRestoresDeletesAndEmpties() throws Exception {
        File trash = new File(tracks, "Trash");
        track(trash, A, 5);
        track(trash, B, 5);
        TrackListActivity a = start(intent(tracks));
        // Touching this view must switch the list to the two trashed tracks, which waitFor then
        // checks.
        touch(a, 2131165369);
        waitFor(() -> a.trackFiles.size() == 2);
        // Row 0 is B, the later track, so the restore is expected to bring B back into Tracks.
        menu(a, 0, 1);      // Restore Track
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(tracks, B).isFile());
        waitFor(() -> a.trackFiles.size() == 1);
        touch(a, 2131165360);   // Empty Trash
        press(DialogInterface.BUTTON_POSITIVE);
        // After the empty-trash confirmation, A, which stayed in the trash, is gone.
        assertFalse(new File(trash, A).exists());
    }

    /** The latest shown dialog holding view id. */
    static Dialog holding(int id) {
        // Searches from the most recently shown dialog backwards, because earlier dialogs stay in
        // the shown list after they close.
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).getWindow().getDecorView().findViewById(id) != null) return shown.get(i);
        return null;
    }

    static TextView view(int id) {
        Dialog d = holding(id);
        // Null while no shown dialog holds the view. waitFor conditions rely on this before the
        // dialog appears.
        return d == null ? null : (TextView) d.findViewById(id);
    }

    @Test
    public void detailsShowTheTrackStatistics() throws Exception {
        track(tracks, A, 11);
        TrackListActivity a = start(intent(tracks));
        menu(a, 0, 3);
        // With 11 points the details read 1.00 km and, below, 50 m of ascent. The screen shows
        // these labels in German.
        waitFor(() -> view(2131165581) != null && view(2131165581).getText().toString().contains("Distanz:  1.00 km"));
        assertTrue(view(2131165581).getText().toString().contains("Aufstieg: 50 m"));
    }

    @Test
    public void editWritesNameTextAndLabelsIntoTheTrack() throws Exception {
        File file = track(tracks, A, 5);
        TrackListActivity a = start(intent(tracks));
        menu(a, 0, 4);
        view(2131165463).setText("Evening");
        view(2131165329).setText("short ride");
        view(2131165414).setText("Bike");
        press(DialogInterface.BUTTON_POSITIVE);
        TrackFile track = new TrackFile(file);
        // The name and the text entered are joined with a colon into the track label.
        assertEquals("Evening:short ride", track.getLabel());
        assertEquals("Bike", track.getSource());
        // The label entered is also remembered in preferences under track_labels1.
        assertEquals("Bike", a.prefs.getString("track_labels1", ""));

        // a label holding '@' gives four parts, and a distance with a comma or none is a number
        menu(a, 0, 4);
        view(2131165417).setText("Tour@Alps");
        view(2131165419).setText("Hill");
        view(2131165334).setText("2,5");
        view(2131165226).setText("");
        press(DialogInterface.BUTTON_POSITIVE);
        // The comma distance 2,5 is read as 2.5 km and stored as 2500.0 m. The emptied field gives
        // ascent 0.0.
        assertTrue(new TrackFile(file).getDescription().contains("ascent=0.0;dist=2500.0;"));
        menu(a, 0, 4);
        // After reopening, the field that was set to Hill shows Alps, the part after the '@' of
        // the other label.
        assertEquals("Alps", view(2131165419).getText().toString());
    }

    @Test
    public void deleteMovesTheTrackToTrash() throws Exception {
        track(tracks, A, 5);
        TrackListActivity a = start(intent(tracks));
        menu(a, 0, 6);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(tracks, "Trash/" + A).isFile());
        // Deleting is a move into the Trash folder, not a removal of the file.
        assertFalse(new File(tracks, A).exists());
    }

    @Test
    public void loadAsCourseCopiesTheTrackAndReturnsIt() throws Exception {
        track(tracks, A, 5);
        TrackListActivity a = start(intent(tracks));
        menu(a, 0, 1);      // a name that gives no file is refused, and the list stays
        // A name with a path separator is refused, and the screen stays open for another try.
        find(dialog().getWindow().getDecorView(), android.widget.EditText.class).setText("Alps/East");
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(a.isFinishing());
        menu(a, 0, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        // The default name accepted on the second try yields Course-1.trk in the Courses folder
        // under the root.
        File course = new File(folder.getRoot(), "Courses/Course-1.trk");
        assertTrue(course.isFile());
        assertEquals("1", shadowOf(a).getResultIntent().getStringExtra("extra_course"));
        assertEquals(course.getAbsolutePath(), shadowOf(a).getResultIntent().getStringExtra("extra_file_path"));
        // Loading a course also ends the list screen, so the caller receives the extras.
        assertTrue(a.isFinishing());
    }

    @Test
    public void loadAndContinueReturnsTheTrack() throws Exception {
        File file = track(tracks, A, 5);
        TrackListActivity a = start(intent(tracks));
        menu(a, 0, 2);
        press(DialogInterface.BUTTON_POSITIVE);
        // Resume is flagged as "1", and the path is the original track file, not a copy.
        assertEquals("1", shadowOf(a).getResultIntent().getStringExtra("extra_resume"));
        assertEquals(file.getAbsolutePath(), shadowOf(a).getResultIntent().getStringExtra("extra_file_path"));
    }

    @Test
    public void theFreeEditionRefusesExportAndDeveloperItemsWhateverTheCallerPasses() throws Exception {
        track(tracks, A, 5);
        // Edition 0 must win over the developer flag passed by the caller.
        TrackListActivity a = start(intent(tracks).putExtra("extra_edition", 0).putExtra("extra_developer_mode", true));
        assertEquals(7, a.fileMenuItems.length);      // no Playback, no Open File
        menu(a, 0, 5);
        // Item 5 only shows the full-version message, and no FIT export is written.
        assertTrue(shows(dialog().getWindow().getDecorView(), a.full_version_only_msg));
        assertFalse(new File(folder.getRoot(), "export/2023-11-14-22-13.fit").exists());
    }

    /** The track offered in the import dialog is saved under its start time. */
    static void saveImport(TrackListActivity a, String name) throws Exception {
        // The import dialog proposes a name derived from the track's start time. Pressing OK saves
        // it, and the list is reloaded afterwards.
        waitFor(() -> view(2131165463) != null && view(2131165463).getText().toString().equals(name));
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> a.listReady);
    }

    /** A GPX file of two points, ten minutes and a kilometre apart. */
    File gpx() throws Exception {
        File gpx = folder.newFile("ride.gpx");
        // The first point's time is 3620 s before 1_700_000_000_000 ms, the value formatted in the
        // GPX import test below. The two points are 0.009 degrees of latitude apart, which is
        // about 1 km.
        Files.write(gpx.toPath(), ("<?xml version=\"1.0\"?><gpx><trk><trkseg>"
            + "<trkpt lat=\"48.0\" lon=\"11.0\"><ele>500</ele><time>2023-11-14T21:13:00Z</time></trkpt>"
            + "<trkpt lat=\"48.009\" lon=\"11.0\"><ele>520</ele><time>2023-11-14T21:23:00Z</time></trkpt>"
            + "</trkseg></trk></gpx>").getBytes());
        return gpx;
    }

    @Test
    public void importsAGpxFilePickedInTheFileBrowser() throws Exception {
        File gpx = gpx();
        TrackListActivity a = start(intent(tracks));
        touch(a, 2131165360);
        Intent picker = shadowOf(a).getNextStartedActivity();
        // The picker is asked for several extensions, and .gpx is the second of them.
        assertEquals(".gpx", picker.getStringArrayListExtra("file_extensions").get(1));
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("file_path", "/sd/notes.txt"));
        // A file that is neither GPX nor one of the other handled types is passed to another
        // activity by its path.
        assertEquals("/sd/notes.txt", shadowOf(a).getNextStartedActivity().getStringExtra("file_name"));
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("file_path", gpx.getPath()));
        // The expected name is the first trackpoint's time formatted in the default time zone, so
        // the test holds in any zone.
        String name = new java.text.SimpleDateFormat("yyyy-MM-dd-HH-mm").format(new java.util.Date(1_699_996_380_000L));
        saveImport(a, name);
        // Both trackpoints of the GPX file end up in the saved track.
        assertEquals(2, new TrackFile(new File(tracks, name + ".trk")).countPoints());
        // a .gps or .osm file goes back to the caller
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("file_path", "/sd/run.gps"));
        // The caller is told the file is a GPS file with extra_gps_file set to 1, instead of the
        // file being imported here.
        assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("extra_gps_file", 0));
        assertEquals("/sd/run.gps", shadowOf(a).getResultIntent().getStringExtra("extra_file_path"));
    }

    /** A FIT file of 20 points, 100 m apart; point noFix has no position. */
    static File fit(File fit, int noFix) throws Exception {
        track.TrackWriter writer = new track.TrackWriter(fit);
        writer.startTrack("ride");
        for (int i = 0; i < 20; i++) {
            Location l = new Location("gps");
            // The point at index noFix gets latitude and longitude 0. A value of -1 matches no
            // index, so every point then has a position.
            l.setLatitude(i == noFix ? 0 : 48 + i * 0.0009);
            l.setLongitude(i == noFix ? 0 : 11);
            l.setAltitude(500 + 5 * i);
            l.setTime(1_700_000_000_000L + 60000L * i);
            // Distances run from 0 to 1900 m over 20 points, and times are 60 s apart.
            writer.addPoint(l, 100 * i, 0, 0);
        }
        writer.close();
        return fit;
    }

    @Test
    public void importsAFitFileNamedByTheCaller() throws Exception {
        File fit = fit(folder.newFile("ride.fit"), -1);
        // Passing extra_import_path imports the file at start, without going through the file
        // browser.
        TrackListActivity a = start(intent(tracks).putExtra("extra_import_path", fit.getPath()));
        String name = new java.text.SimpleDateFormat("yyyy-MM-dd-HH-mm").format(new java.util.Date(1_700_000_000_000L));
        saveImport(a, name);
        TrackFile track = new TrackFile(new File(tracks, name + ".trk"));
        track.read();
        // 19 gaps of 100 m give 1900 m. The tolerance of 50 m allows for distance recomputed from
        // coordinates.
        assertEquals(1900, track.getDistance(), 50);
    }

    @Test
    public void fitImportKeepsARecordWithoutFixInPlaceAndNeedsNoProgressBar() throws Exception {
        TrackListActivity a = start(intent(tracks));
        File trk = new File(folder.getRoot(), "tmp/ride.trk");
        // The task runs synchronously on the test thread with a null last-but-one argument, and
        // still completes. The test name reads that argument as the progress bar.
        new FitImportTask(a, fit(folder.newFile("ride.fit"), 10).getPath(), trk, null, 0).run();
        shadowOf(Looper.getMainLooper()).idle();
        new TrackFile(trk).summarize();
        TrackFile track = new TrackFile(trk);
        track.read();
        // Although point 10 has no position, the total stays near 1900 m. The record at 0,0
        // therefore adds no jump to the distance.
        assertEquals(1900, track.getDistance(), 50);
    }

    @Test
    public void filterMovesTracksShorterThanTheLimitToTrash() throws Exception {
        track(tracks, A, 11);
        // A is 1 km and B, with 61 points, is 6 km. Only A is below the 5 km limit, so only A
        // moves to the trash.
        track(tracks, B, 61);
        TrackListActivity a = start(intent(tracks));
        touch(a, 2131165359);
        press(DialogInterface.BUTTON_POSITIVE);     // shorter than 5 km
        // The first press accepts the limit, and the second confirms the move.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(tracks, "Trash/" + A).isFile());
        assertTrue(new File(tracks, B).isFile());
    }

    @Test
    public void helpOpensTheHelpPage() throws Exception {
        TrackListActivity a = start(intent(tracks));
        assertEquals(View.VISIBLE, a.helpButton.getVisibility());
        touch(a, 2131165590);
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        // The help page is a local asset opened in WebViewActivity through its url extra.
        assertEquals("file:///android_asset/help/track_list.html", help.getStringExtra("url"));
    }

    @Test
    public void stravaUploadWithoutLoginOffersLoginNow() throws Exception {
        track(tracks, A, 5);
        TrackListActivity a = start(intent(tracks));
        menu(a, 0, 0);      // Upload, Strava ticked
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shows(dialog().getWindow().getDecorView(), a.login_now_label));
        press(DialogInterface.BUTTON_POSITIVE);
        // Choosing to log in returns extra_login set to 2 to the caller, with no upload made.
        assertEquals(2, shadowOf(a).getResultIntent().getIntExtra("extra_login", 0));
    }

    @Test
    public void backReturnsOkWithoutExtras() throws Exception {
        TrackListActivity a = start(intent(tracks));
        a.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Back sets RESULT_OK with an intent that carries no extras at all.
        assertEquals(null, shadowOf(a).getResultIntent().getExtras());
        assertTrue(a.isFinishing());
    }

    /** The vendor stand-in on data, with anna signed in. */
    static vendorserver.VendorServer vendor(File data) throws Exception {
        // The account line and the stored preferences carry the same user and password, so the
        // screen can sign in to this server.
        Files.write(new File(data, "accounts.txt").toPath(), "anna secret a@mail.example\n".getBytes());
        RuntimeEnvironment.getApplication().getSharedPreferences("sTracksPrefsFile", 0).edit()
            .putString("user", "anna").putString("password", "secret").commit();
        return new vendorserver.VendorServer(data, 0, 0, 0);
    }

    Intent intent(File dir, vendorserver.VendorServer server) {
        // The host and port point the screen at the running server in place of the default port.
        return intent(dir).putExtra("extra_server_host", "127.0.0.1").putExtra("extra_server_port", server.requestPort());
    }

    @Test
    public void serverTabListsTracksAndSyncUploadsTheOthers() throws Exception {
        File data = folder.newFolder("server");
        File onServer = new File(data, "users/anna/tracks/" + B);
        onServer.getParentFile().mkdirs();
        // B is both local and on the server, while A is only local. This sets up the synced and
        // plain row colours checked below.
        Files.copy(track(tracks, B, 5).toPath(), onServer.toPath());
        track(tracks, A, 5);
        vendorserver.VendorServer server = vendor(data);
        try {
            TrackListActivity a = start(intent(tracks, server).putExtra("extra_web_url", "http://127.0.0.1"));
            assertEquals(a.localSyncColor, rowColour(a, 0));
            assertEquals(a.localPlainColor, rowColour(a, 1));

            touch(a, 2131165367);
            waitFor(() -> a.currentDir == a.serverDir && a.listReady && a.trackFiles.size() == 1);
            // A server row shows its start time and file size in kb instead of statistics.
            assertTrue(rowText(a, 0).startsWith("2023-11-15 08:00 1 kb"));
            assertEquals(a.serverSyncColor, rowColour(a, 0));
            // A copy under a new name adds a second server track that has no local file.
            Files.copy(onServer.toPath(), new File(onServer.getParentFile(), "2023-11-16-09-00.trk").toPath());
            touch(a, 2131165360);      // Refresh
            waitFor(() -> a.listReady && a.trackFiles.size() == 2);
            // Row 0 is the new server-only track, which has no local copy, so it gets the plain
            // server colour.
            assertEquals(a.serverPlainColor, rowColour(a, 0));
            touch(a, 2131165359);      // Webseite
            assertEquals("http://127.0.0.1/biking/anna", shadowOf(a).getNextStartedActivity().getDataString());
            menu(a, 0, 0);             // Details download the row first, and its Download keeps it
            // Opening details downloads the row's track first. It has 5 points, hence 0.40 km.
            waitFor(() -> view(2131165581) != null && view(2131165581).getText().toString().contains("Distanz:  0.40 km"));
            press(holding(2131165581), DialogInterface.BUTTON_NEGATIVE);
            // The negative button of the details dialog is the one that keeps the downloaded file
            // in Tracks.
            assertTrue(new File(tracks, "2023-11-16-09-00.trk").isFile());
            menu(a, 0, 2);             // Delete asks the server by the row's "yyyy-MM-dd HH:mm"
            press(DialogInterface.BUTTON_POSITIVE);
            waitFor(() -> a.listReady && a.trackFiles.size() == 1);
            assertFalse(new File(onServer.getParentFile(), "2023-11-16-09-00.trk").exists());

            touch(a, 2131165366);
            // Back on the local tab there are three tracks: A, B and the downloaded one.
            waitFor(() -> a.currentDir == a.trackDir && a.listReady && a.trackFiles.size() == 3);
            touch(a, 2131165358);      // Sync: the first track not on the server is offered ticked
            press(DialogInterface.BUTTON_POSITIVE);
            // The sync upload is confirmed when the deleted server file reappears on the server.
            waitFor(() -> new File(onServer.getParentFile(), "2023-11-16-09-00.trk").isFile());
            // The sync is finished only once the progress dialog has closed and the list has
            // reloaded.
            waitFor(() -> !a.progressDialog.isShowing() && a.listReady);
        } finally {
            // Stopping in finally frees the server even when an assertion fails.
            server.stop();
        }
    }

    /** Signs Anna in on the Strava stand-in's page and stores her tokens as expired; returns the access token. */
    static String stravaLogin(stravaserver.StravaServer server) throws Exception {
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sTracksPrefsFile", 0);
        // Points the Strava client at the local server before any client or helper is created.
        prefs.edit().putString("strava_url", "http://127.0.0.1:" + server.port()).commit();
        new strava.AuthHelper(RuntimeEnvironment.getApplication());
        // Calls the server's approve page directly with the authorize query. Following redirects
        // is turned off so the code can be read from the Location header.
        java.net.HttpURLConnection approve = (java.net.HttpURLConnection) new java.net.URL(
            strava.StravaClient.authorizeUrl("http://localhost/exchange_token").replace("/oauth/mobile/authorize", "/oauth/approve")
            + "&firstname=Anna&lastname=Berg").openConnection();
        approve.setInstanceFollowRedirects(false);
        String[] token = new String[2];
        strava.StravaClient client = new strava.StravaClient() {
            @Override
            public void onTokenUpdate(String access, String refresh, long expiresAt, boolean changed) {
                token[0] = access;
                token[1] = refresh;
            }
        };
        client.exchangeCode(android.net.Uri.parse(approve.getHeaderField("Location")).getQueryParameter("code"));
        waitFor(() -> token[0] != null);
        prefs.edit().putString("strava_access_token", token[0]).putString("strava_refresh_token", token[1])
            .putLong("strava_expires_at", System.currentTimeMillis() / 1000).commit();
        return token[0];
    }

    @Test
    public void stravaTabListsTheAthletesActivities() throws Exception {
        stravaserver.StravaServer server = new stravaserver.StravaServer(folder.newFolder("strava"), 0);
        try {
            String expired = stravaLogin(server);
            // A separate client uploads one activity with the expired token, so the athlete has
            // something to list.
            strava.StravaClient other = new strava.StravaClient();      // a ride uploaded from elsewhere
            other.setAccessToken(expired);
            other.upload("Evening", gpx(), "gpx", "ride", "short ride");
            TrackListActivity a = start(intent(tracks));
            // Starting the screen must replace the stored access token with a refreshed one.
            assertFalse(expired.equals(a.prefs.getString("strava_access_token", expired)));     // the refreshed token is kept
            touch(a, 2131165368);
            waitFor(() -> a.currentDir == a.stravaDir && a.listReady && a.trackFiles.size() == 1);
            // The listed activity starts at the GPX file's first trackpoint time.
            assertTrue(rowText(a, 0).startsWith("2023-11-14 21:13"));
            touch(a, 2131165359);      // Webseite
            assertEquals("http://www.strava.com", shadowOf(a).getNextStartedActivity().getDataString());
            menu(a, 0, 2);             // Delete is refused
            // Deletion is refused on the Strava tab, and the message shown points to the Strava
            // web page.
            assertTrue(shows(dialog().getWindow().getDecorView(), "Activities can only be delete on Strava web page."));
        } finally {
            server.stop();
        }
    }
}
