/*
 * Drives the main screen's background jobs straight from tests, each against a Robolectric
 * activity that is not set up, except in the status test. The track tests write a small track with
 * TrackFileWriter and run SimplifyTrackHandler over it into a course file. They then read the
 * course back through an anonymous TrackFile whose callbacks collect segment names, points and
 * distances. The other tests check tag removal on the activity's tag strings, that finished
 * runnables leave their dialogs to close after returning, and a waypoint upload to a local
 * VendorServer.
 */
package com.cyratia.stracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import dialogs.ProgressWindow;
import start.Host;
import track.TrackFile;
import track.TrackPoint;
import track.TrackFileWriter;
import vendorserver.VendorServer;

/** Tasks of the main screen, run with the screen's object as the app hands it to them (not set up). */
@RunWith(RobolectricTestRunner.class)
public class StracksTasksTest {
    /**
     * Each test gets fresh files that are deleted afterwards, so track and course names can repeat
     * across tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void trackIsSimplifiedIntoCourse() throws Exception {
        // 20 points north every 50 m, then 10 points east: an L
        File in = folder.newFile("loop.trk"), course = folder.newFile("current_course.trk");
        TrackFileWriter w = new TrackFileWriter(in);
        w.writeHeader("Run", null, null);
        for (int i = 0; i < 30; i++) {
            // For i up to 19 only north grows, reaching 950 m; from i = 20 east grows by 50 m, up
            // to 500 m at i = 29, so i = 19 is the single corner. The divisors turn those metres
            // into degrees of latitude and longitude.
            double north = Math.min(i, 19) * 50, east = Math.max(0, i - 19) * 50;
            w.addPoint(0, 1_700_000_000_000L + i * 10000L, 11 + east / 74403.0, 48 + north / 111195.0, 500 + i, 5, 5, 50 * i, i, 0, 0);
        }
        w.close();

        sTracksActivity a = Robolectric.buildActivity(sTracksActivity.class).get();
        TrackPoint[] imported = new TrackPoint[1024];
        TrackDistanceFunction f = new TrackDistanceFunction(a, 5, imported);
        // The distance function and the handler share one TrackPoint array, so both work on the
        // same points read from the file; the course is written under the name "loop", not the
        // header's "Run".
        new SimplifyTrackHandler(a, in, new TrackFileWriter(course), "loop", f, new int[1024], imported).read();

        List<Location> kept = new ArrayList<>();
        List<Double> dist = new ArrayList<>();
        String[] name = new String[1];
        // Only the callbacks the test needs are overridden; each returns true so reading continues
        // to the end.
        new TrackFile(course) {
            @Override public boolean onSegment(int n, String segment) { name[0] = segment; return true; }
            @Override public boolean onPointRead(int n, Location l, double d, double s, double asc, int hr, int p) {
                kept.add(l);
                dist.add(d);
                return true;
            }
        }.read();
        assertEquals("loop", name[0]);
        // Points on a straight run lie on the line between its ends, so only the start, the corner
        // (i = 19) and the end (i = 29) remain.
        assertEquals(3, kept.size());
        assertEquals(48 + 950 / 111195.0, kept.get(1).getLatitude(), 1e-6);
        assertEquals(11.0, kept.get(1).getLongitude(), 1e-6);
        assertEquals(11 + 500 / 74403.0, kept.get(2).getLongitude(), 1e-6);
        // The distances follow the kept points: 950 m up the first leg plus 500 m along the second
        // gives 1450.
        assertEquals(List.of(0.0, 950.0, 1450.0), dist);
    }

    @Test
    public void everySegmentReachesTheCourse() throws Exception {
        File in = folder.newFile("two.trk"), course = folder.newFile("course.trk");
        TrackFileWriter w = new TrackFileWriter(in);
        // Each pass writes a new header, so the file holds two segments: Part0 at longitude 11 and
        // Part1 at 11.01, with two points each.
        for (int s = 0; s < 2; s++) {
            w.writeHeader("Part" + s, null, null);
            for (int i = 0; i < 2; i++) w.addPoint(0, 1_700_000_000_000L + i * 10000L, 11 + s / 100.0, 48 + i / 1000.0, 500, 5, 5, 111 * i, 0, 0, 0);
        }
        w.close();
        sTracksActivity a = Robolectric.buildActivity(sTracksActivity.class).get();
        TrackPoint[] points = new TrackPoint[1024];
        new SimplifyTrackHandler(a, in, new TrackFileWriter(course), "two", new TrackDistanceFunction(a, 5, points), new int[1024], points).read();
        List<Double> lon = new ArrayList<>();
        new TrackFile(course) {
            @Override public boolean onPointRead(int n, Location l, double d, double s, double asc, int hr, int p) { lon.add(l.getLongitude()); return true; }
        }.read();
        // All four points arrive in order, which shows that the second segment is written to the
        // course as well as the first.
        assertEquals(List.of(11.0, 11.0, 11.01, 11.01), lon);
    }

    @Test
    public void tagIsRemovedAsAWholeEntry() {
        sTracksActivity a = Robolectric.buildActivity(sTracksActivity.class).get();
        // Lists are strings with "@" between entries; "running" contains "run" as text, so it
        // checks that only whole entries match.
        a.firstTagList = "bike@run@running";
        a.secondTagList = "run";
        // The number picks the list: 1 edits firstTagList and 2 edits secondTagList.
        new RemoveTagClickListener(a, 1, "run").onClick(null, 0);
        new RemoveTagClickListener(a, 2, "run").onClick(null, 0);
        // Only the exact entry goes, together with its separator, and a list whose only entry is
        // removed becomes empty.
        assertEquals("bike@running", a.firstTagList);
        assertEquals("", a.secondTagList);
    }

    @Test
    public void trackStatusClosesItsWindowWithoutHoldingTheUiThread() throws Exception {
        // The permission is granted before setup() runs the activity's lifecycle.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sTracksActivity a = Robolectric.buildActivity(sTracksActivity.class).setup().get();
        new Host().settle(4);
        ProgressWindow window = new ProgressWindow(a);
        window.show();
        long begin = System.currentTimeMillis();
        new TrackStatusRunnable(new TrackLoadProgress(a, new ProgressBar(a), new TextView(a), window), 1).run();
        // Taking under a second shows that run() returned without waiting for the window to close;
        // settle(1.1) gives the close time to happen before the check.
        assertTrue(System.currentTimeMillis() - begin < 1000);
        new Host().settle(1.1);
        assertFalse(window.isShowing());

        // So does the progress dialog of a track read in, once the task hands it back.
        dialogs.DialogBuilder dialog = new dialogs.DialogBuilder(a, "Load");
        dialog.show();
        begin = System.currentTimeMillis();
        // The save task follows the same pattern: its dialog must still close after run() has
        // returned.
        new TaskRunnable(new TrackSaveTask(a, "loop", null, dialog)).run();
        assertTrue(System.currentTimeMillis() - begin < 1000);
        new Host().settle(1.1);
        assertFalse(dialog.getDialog().isShowing());
    }

    @Test
    public void waypointUploadReachesTheServer() throws Exception {
        File data = folder.newFolder("server"), wpt = folder.newFile("Home.wpt");
        // The server reads its accounts from this file; the user and password set on the request
        // below match the first two fields.
        Files.write(new File(data, "accounts.txt").toPath(), "anna secret a@mail.example\n".getBytes());
        Files.write(wpt.toPath(), "2024-05-01 10:30:00 Home 11.5 48.1 520.0\n".getBytes());
        VendorServer server = new VendorServer(data, 0, 0, 0);
        try {
            sTracksActivity a = Robolectric.buildActivity(sTracksActivity.class).get();
            net.AuthRequest request = new net.AuthRequest(a, null, 1.0f);
            request.setHost("127.0.0.1");
            // The port is taken from the running server rather than fixed.
            request.setPort(server.requestPort());
            request.setUser("anna");
            request.setPassword("secret");
            new WaypointUploadTask(a, request, wpt).runTask();
            assertEquals("Home.wpt uploaded.", ShadowToast.getTextOfLatestToast());
            // Success shows both as the toast and as the file stored under the server's
            // users/<name>/waypoints folder.
            assertTrue(new File(data, "users/anna/waypoints/Home.wpt").isFile());
        } finally {
            // Stopping the server in finally means a failed assertion does not leave it running
            // into later tests.
            server.stop();
        }
    }
}
