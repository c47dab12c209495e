package com.cyratia.stracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cyratia.activity.TrackListActivity;
import com.cyratia.widgets.DataView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import start.Host;
import vendorserver.VendorServer;

/** Recording a track from the main screen (issue 14), with DataService running and GPS fixes fed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RecordingTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    final Host host = new Host();
    int step;
    ActivityController<sTracksActivity> controller;

    /** The main screen started with these settings, once its start-up is done. */
    sTracksActivity start(Object... settings) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        android.content.SharedPreferences.Editor e = app.getSharedPreferences(sTracksConfig.PREFS, 0).edit();
        for (int i = 0; i < settings.length; i += 2)
            if (settings[i + 1] instanceof Boolean) e.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
            else e.putString((String) settings[i], (String) settings[i + 1]);
        e.commit();
        controller = Robolectric.buildActivity(sTracksActivity.class).setup();
        host.settle(4);
        return controller.get();
    }

    /** Fixes a second apart, each one `metres` further north (20 m/s is 72 km/h). */
    void walk(int fixes, int metres) {
        for (int i = 0; i < fixes; i++) {
            Location fix = new Location("gps");
            step += metres;
            fix.setLatitude(48 + step / 111200.0);
            fix.setLongitude(11);
            fix.setAltitude(500);
            fix.setAccuracy(4);
            fix.setSpeed(metres);
            host.fix(fix);
        }
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** The texts that a view shows, its children's included. */
    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        String text = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            text += texts(((ViewGroup) view).getChildAt(i));
        return text;
    }

    /** The value that a field of the field pages shows under its label. */
    static String field(sTracksActivity a, String label) throws Exception {
        for (int p = 0; p < 3; p++) {
            a.fillPage(p);
            ViewGroup grid = a.pageGrids[p];
            for (int r = 0; r < grid.getChildCount(); r++)
                for (int c = 0; c < ((ViewGroup) grid.getChildAt(r)).getChildCount(); c++) {
                    DataView cell = (DataView) ((ViewGroup) grid.getChildAt(r)).getChildAt(c);
                    if (label.equals(text(cell, "label"))) return text(cell, "value").trim();
                }
        }
        return null;
    }

    static String text(DataView cell, String name) throws Exception {
        Field field = DataView.class.getDeclaredField(name);
        field.setAccessible(true);
        return (String) field.get(cell);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void liveValuesShowWhileRecording() throws Exception {
        sTracksActivity a = start("auto_start", true);
        a.altitudeSource = 0;
        walk(16, 0);
        // With auto start set, moving more than 100 m starts the track without asking.
        walk(11, 10);
        assertTrue(a.timerRunning);
        walk(4, 10);
        a.leftButton.performClick();
        walk(4, 10);
        assertTrue(a.distance >= 50);
        assertEquals(String.format("%.0f", a.distance), field(a, "Distance"));
        assertEquals("36", field(a, "Speed"));
        assertEquals(String.format("%.1f", a.avgSpeed * 3.6), field(a, "Avg Speed"));
        assertEquals(String.format("%.0f", a.distance - a.lapStartDistance), field(a, "Lap Distance"));
        assertEquals("500", field(a, "Min Altitude"));
        assertTrue(a.lapStartDistance > 0 && a.lastLapDistance == a.lapStartDistance);
        assertEquals(a.trackName + "/1    " + a.pointCount, a.statusText.getText().toString());
        // The elevation page, left of the first, draws its curve in the scroller.
        a.viewPager.setCurrentItem(a.viewPager.getCurrentItem() - 1, false);
        host.settle(0.1);
        assertEquals(5, a.currentPage);
        assertTrue(Host.pixels(a.elevationChart, 0xFFFFFF77) > 0);
        // Zoom Fit without a course brings the recorded track back after the map was moved away.
        a.mapView.setCenter(0, 0);
        a.zoomFitButton.performClick();
        float[] last = a.mapView.toScreen(48 + step / 111200.0, 11);
        assertTrue(last[1] > 0 && last[1] < a.mapView.getHeight());
    }

    @Test
    public void autoStartBreaksAndTimeouts() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences(sTracksConfig.PREFS, 0).edit().putInt("lap_auto_mode", 2).putInt("lap_auto_dist", 1).commit();
        sTracksActivity a = start("sound_uri5", "arcturus", "sound_uri6", "soft_bell");
        // How many lines of DataService's log hold a text.
        java.util.function.ToLongFunction<String> log = t -> ShadowLog.getLogsForTag("sTrackService").stream().filter(l -> l.msg.contains(t)).count();
        walk(16, 0);
        // More than 100 m away from the first fix, the app asks to start.
        walk(6, 20);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Start track ?"));
        host.confirm();
        assertTrue(a.timerRunning);
        walk(2, 20);
        // Standing still past the break threshold makes a break, with the Timer Stop sound.
        a.breakThreshold = 2000;
        walk(4, 0);
        assertEquals(1, log.applyAsLong("cmd: sound soft_bell"));
        // Moving on after two minutes: the Timer Start sound, a toast and a break marker on the map.
        a.currentBreak += 120000;
        walk(2, 20);
        assertTrue(a.breakTime >= 122000);
        assertEquals(2, log.applyAsLong("cmd: sound arcturus"));    // the first at the start
        assertTrue(ShadowToast.showedToast("Break: " + a.breakTime / 1000 + " sec"));
        Field breaks = overlay.TrackListener.class.getDeclaredField("breaks");
        breaks.setAccessible(true);
        assertEquals(1, ((List<?>) breaks.get(a.trackOverlay)).size());
        String text = new String(Files.readAllBytes(new File(a.tracksDir, a.trackFullName + ".trk").toPath()));
        assertTrue(text, text.contains("\nB"));
        // The service's auto lap after 1 km is counted once and not sent back (one lap sound).
        walk(4, 400);
        assertEquals(1, a.lapCount);
        assertEquals(1, log.applyAsLong("play_sound i = 7"));

        // Without interaction the screen dims, then the app offers to quit.
        a.displayTimeout = 1000;
        a.interactionTimeout = 1;
        a.lastInteractionTime = System.currentTimeMillis() - 61000;
        walk(2, 20);
        assertEquals(View.VISIBLE, a.loadingView.getVisibility());
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Finish sTracks in 1"));
        // A touch takes the dim away; so does coming back to the screen.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        assertEquals(View.GONE, a.loadingView.getVisibility());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(16);
        assertFalse(a.isFinishing());
        assertEquals(View.VISIBLE, a.loadingView.getVisibility());
        controller.pause().resume();
        assertEquals(View.GONE, a.loadingView.getVisibility());
        a.lastInteractionTime = System.currentTimeMillis() - 61000;
        host.settle(17);
        assertTrue(a.isFinishing());
    }

    /** The first view of a class in a view tree. */
    static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) return cls.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), cls);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void timeLapsOfTheServiceWaitForATrack() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences(sTracksConfig.PREFS, 0).edit().putInt("lap_auto_mode", 1).putInt("lap_auto_time", 1).commit();
        sTracksActivity a = start();
        walk(2, 0);
        // The service counts its time lap with no track open; the screen takes none.
        Field laps = com.cyratia.service.DataService.class.getDeclaredField("lapCount");
        laps.setAccessible(true);
        assertTrue(laps.getInt(host.service(com.cyratia.service.DataService.class)) > 0);
        assertEquals(0, a.lapCount);
    }

    @Test
    public void homePositionPromptAndIndoorTrack() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        sTracksActivity a = start("ask_home_position", true);
        walk(12, 0);
        // With a barometer and no home position, the first fix asks for one.
        find(dialog().getWindow().getDecorView(), CheckBox.class).setChecked(true);
        assertFalse(a.getSharedPreferences(sTracksConfig.PREFS, 0).getBoolean("ask_home_position", true));
        host.confirm();
        assertTrue(new File(a.waypointDir, "Home.wpt").isFile());
        assertEquals(a.currentLocation, a.homeLocation);

        // An indoor track: GPS off, the distance from the set speed.
        a.rightButton.performLongClick();
        find(dialog().getWindow().getDecorView(), EditText.class).setText("18");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(4);
        assertTrue(a.timerRunning && a.distance > 10);
        assertEquals(5 * a.movingTime / 1000.0, a.distance, 0.01);
        assertTrue(a.statusText.getText().toString().startsWith("Indoor "));
    }

    @Test
    public void gpsStateFileIsRestoredAndTheRecordingResumed() throws Exception {
        // The service's state file of an unfinished recording: name, GPS state, header, points.
        File gps = folder.newFile("2026-05-01-10-30-00.gps");
        StringBuilder state = new StringBuilder("2026-05-01-10-30-00\ngps:enabled\n# t lon lat alt acc\n");
        long t = System.currentTimeMillis() - 60000;
        for (int i = 0; i < 12; i++)
            state.append(String.format(java.util.Locale.US, "%d 11.000000 %.6f 500.0 4.0 500.0 -9999.0 -9999.0 5.00 0.0 120 0\n",
                    t + 1000 * i, 48 + 20 * i / 111200.0));
        Files.write(gps.toPath(), state.toString().getBytes());
        sTracksActivity old = start();
        old.onActivityResult(9002, Activity.RESULT_OK, new Intent().putExtra("extra_file_path", gps.getPath()).putExtra("extra_gps_file", true));
        // The screen starts again and, finding the state file, resumes the recording.
        host.settle(5);
        sTracksActivity a = controller.get();
        assertNotSame(old, a);
        assertTrue(a.trackActive && a.timerRunning);
        assertEquals("2026-05-01-10-30", a.trackName);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.trackName) != null));
        assertEquals(200, a.distance, 20);
        // The shown name keeps the minute; the file has the seconds too, apart from other tracks of that minute.
        assertTrue(new File(a.tracksDir, "2026-05-01-10-30-00.trk").isFile());
    }

    @Test
    public void trackListResultsReadInAndPlayATrack() throws Exception {
        File trk = folder.newFile("loop.trk");
        StringBuilder text = new StringBuilder("Tloop\nX1000000 100 10\nP1777631400 11500000 47000000 5000 500 0 0 0 0\n");
        for (int i = 0; i < 20; i++) text.append("D1+0+180+10+0+2000\n");
        Files.write(trk.toPath(), text.toString().getBytes());
        sTracksActivity a = start();
        // An icon of another size on the compass: the loading task's change of it lays the views out again.
        a.compassButton.setImageBitmap(android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888));
        host.settle(0.1);
        Intent result = new Intent().putExtra("extra_file_path", trk.getPath());
        a.onActivityResult(9002, Activity.RESULT_OK, new Intent(result).putExtra("extra_resume", "1"));
        host.settle(3);
        // The progress dialog counted the track up, then closed.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).matches("(?s).*0:00:20 h +400 m.*"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("loop", a.trackName);
        assertEquals(400, a.distance, 10);
        assertFalse(a.trackActive || a.readingTrack);
        assertEquals(0, a.dayDistance, 0);    // a track read in was not recorded today

        // Played through GpsService as mock GPS, the track's fixes reach the main screen.
        a.onActivityResult(9002, Activity.RESULT_OK, new Intent(result).putExtra("extra_play", true));
        host.confirm();
        host.settle(15);
        assertEquals(11.5, a.currentLocation.getLongitude(), 1e-6);
        assertTrue(a.currentLocation.getLatitude() > 47);

        // Loaded as a course: simplified into the course file and followed, with the distance left.
        a.onActivityResult(9008, Activity.RESULT_OK, new Intent(result).putExtra("extra_course", true));
        host.settle(8);
        assertEquals(400, a.courseDistance, 10);
        assertEquals(a.courseDistance, a.courseDistanceLeft, 1);

        // A track-list upload is handed to the track list, which sends it to the server and Strava.
        a.onActivityResult(9002, Activity.RESULT_OK, new Intent(result).putExtra("extra_track_list_upload", true));
        Intent upload = shadowOf(a).getNextStartedActivity();
        assertEquals(TrackListActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals(trk.getPath(), upload.getStringExtra("extra_file_path"));
        assertEquals(3, upload.getIntExtra("extra_upload_mask", 0));
    }

    @Test
    public void openedGpxIsHandedToTheTrackList() throws Exception {
        File gpx = folder.newFile("ride.gpx");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sTracksActivity a = Robolectric.buildActivity(sTracksActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(gpx))).setup().get();
        host.settle(4);
        Intent list = shadowOf(a).getNextStartedActivity();
        assertEquals(TrackListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(gpx.getPath(), list.getStringExtra("extra_import_path"));
        assertEquals(a.tracksDir.getPath(), list.getStringExtra("extra_track_folder"));
    }

    @Test
    public void shortFreeSpaceRefusesTheTrack() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 100, 100);
        sTracksActivity a = start();
        a.rightButton.performClick();
        assertFalse(a.trackActive || a.timerRunning);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Only 400 KB available."));
    }

    @Test
    public void startLapPauseAndFinishWriteTheTrackAndUploadIt() throws Exception {
        File data = folder.newFolder("server");
        Files.write(new File(data, "accounts.txt").toPath(), "anna secret anna@mail.example\n".getBytes());
        VendorServer server = new VendorServer(data, 9667, 0, 0);
        try {
            // Data 2's last field shows the raw distance.
            RuntimeEnvironment.getApplication().getSharedPreferences(sTracksConfig.PREFS, 0).edit().putInt("field-1-7", 62).commit();
            sTracksActivity a = start("server_host", "127.0.0.1", "user", "anna", "strava_access_token", "token");
            walk(16, 0);
            a.rightButton.performClick();
            walk(3, 20);
            assertTrue(a.timerRunning && a.trackActive);
            a.leftButton.performClick();
            walk(2, 20);
            a.rightButton.performClick();
            assertFalse(a.timerRunning);
            // Under 10 points, finishing asks a plain yes/no; No keeps the track.
            a.leftButton.performClick();
            assertNull(dialog().findViewById(R.id.edit_meno));
            dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            a.rightButton.performClick();
            walk(6, 20);
            // 3 m there and back, inside the fix's accuracy: only the raw distance takes it.
            walk(1, 3);
            walk(1, -3);
            a.rightButton.performClick();
            assertEquals(20, a.maxSpeed, 0.1);
            assertEquals(a.distance + 6, Double.parseDouble(field(a, "Raw Distance")), 1);
            assertEquals(String.format("%.0f", a.distance), field(a, "Day Distance"));
            a.leftButton.performClick();
            AlertDialog form = dialog();
            // The free edition keeps the 10 newest tracks.
            for (int i = 0; i < 10; i++) new File(a.tracksDir, "2020-01-01-00-0" + i + ".trk").createNewFile();
            ((TextView) form.findViewById(R.id.edit_meno)).setText("Morning ride");
            ((TextView) form.findViewById(R.id.edit_weight)).setText("72.5");
            ((TextView) form.findViewById(R.id.edit_password)).setText("secret");
            ((CheckBox) form.findViewById(R.id.auto_on_sTracks)).setChecked(true);
            ((CheckBox) form.findViewById(R.id.auto_on_strava)).setChecked(true);
            form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.settle(3);
            // The track list uploads the track to the server; the free edition refuses Strava.
            Robolectric.buildActivity(TrackListActivity.class, shadowOf(a).getNextStartedActivity()).setup();
            host.settle(5);
            assertTrue(texts(dialog().getWindow().getDecorView()).contains("only available in sTracks full version."));
            assertFalse(a.trackActive);
            assertEquals(72.5, a.weight, 0.01);
            assertEquals(10, a.tracksDir.list((dir, name) -> name.endsWith(".trk")).length);
            assertFalse(new File(a.tracksDir, "2020-01-01-00-00.trk").exists());

            File trk = new File(a.tracksDir, a.trackFullName + ".trk");
            String text = new String(Files.readAllBytes(trk.toPath()));
            assertTrue(text, text.matches("(?s)T.*\n@Morning ride\nI.*laps=1;points=1\\d;.*dist=[12]\\d0\\.0;.*\nL\n.*"));
            File user = new File(data, "users/anna");
            assertEquals(text, new String(Files.readAllBytes(new File(user, "tracks/" + trk.getName()).toPath())));
            assertTrue(new File(user, "logs/" + a.trackName + ".log").isFile());
            // The day's distance is kept over a restart.
            controller.pause().stop().destroy();
            assertEquals(String.format("%.0f", a.distance), field(start(), "Day Distance"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void resumeTheRecordingThatTheServiceHolds() throws Exception {
        sTracksActivity old = start();
        walk(12, 0);
        old.rightButton.performClick();
        walk(6, 20);
        // Back asks first; yes leaves the screen while the service records on; a new one picks the recording up.
        old.onBackPressed();
        assertFalse(old.isFinishing());
        host.confirm();
        assertTrue(old.isFinishing());
        controller.pause().stop().destroy();
        sTracksActivity a = start();
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.trackName) != null));
        assertTrue(a.trackActive && a.timerRunning);
        assertEquals(old.trackName, a.trackName);
        walk(3, 20);
        assertEquals(160, a.distance, 5);
        // Paused, it comes back paused, and the service goes on with the same file.
        a.rightButton.performClick();
        controller.pause().stop().destroy();
        a = start();
        assertTrue(a.trackActive && !a.timerRunning);
        assertEquals(160, a.distance, 5);
        assertTrue(new String(Files.readAllBytes(a.gpsFile.toPath())).startsWith(old.trackName));
    }
}
