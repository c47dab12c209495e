package com.cyratia.stracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import start.Host;
import vendorserver.VendorServer;

/** Recording a track from the main screen (issue 14), with DataService running and GPS fixes fed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RecordingTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    final Host host = new Host();
    int step;

    static sTracksActivity start(String... settings) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        android.content.SharedPreferences.Editor e = app.getSharedPreferences(sTracksConfig.PREFS, 0).edit();
        for (int i = 0; i < settings.length; i += 2) e.putString(settings[i], settings[i + 1]);
        e.commit();
        return Robolectric.buildActivity(sTracksActivity.class).setup().get();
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

    @Test
    public void shortFreeSpaceRefusesTheTrack() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 100, 100);
        sTracksActivity a = start();
        host.settle(4);
        a.rightButton.performClick();
        assertFalse(a.trackActive || a.timerRunning);
        assertEquals("Not enough Disk Space", shadowOf(dialog()).getTitle());
    }

    @Test
    public void startLapPauseAndFinishWriteTheTrackAndUploadIt() throws Exception {
        File data = folder.newFolder("server");
        Files.write(new File(data, "accounts.txt").toPath(), "anna secret anna@mail.example\n".getBytes());
        VendorServer server = new VendorServer(data, 9667, 0, 0);
        try {
            sTracksActivity a = start("server_host", "127.0.0.1", "user", "anna");
            host.settle(4);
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
            a.rightButton.performClick();
            assertEquals(20, a.maxSpeed, 0.1);
            a.leftButton.performClick();
            AlertDialog form = dialog();
            // The free edition keeps the 10 newest tracks.
            for (int i = 0; i < 10; i++) new File(a.tracksDir, "2020-01-01-00-0" + i + ".trk").createNewFile();
            ((TextView) form.findViewById(R.id.edit_meno)).setText("Morning ride");
            ((TextView) form.findViewById(R.id.edit_weight)).setText("72.5");
            ((TextView) form.findViewById(R.id.edit_password)).setText("secret");
            ((CheckBox) form.findViewById(R.id.auto_on_sTracks)).setChecked(true);
            form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.settle(3);
            assertFalse(a.trackActive);
            assertEquals(72.5, a.weight, 0.01);
            assertEquals(10, a.tracksDir.list().length);
            assertFalse(new File(a.tracksDir, "2020-01-01-00-00.trk").exists());

            File trk = new File(a.tracksDir, a.trackName + ".trk");
            String text = new String(Files.readAllBytes(trk.toPath()));
            assertTrue(text, text.matches("(?s)T.*\n@Morning ride\nI.*laps=1;points=1\\d;.*dist=[12]\\d0\\.0;.*\nL\n.*"));
            File user = new File(data, "users/anna");
            assertEquals(text, new String(Files.readAllBytes(new File(user, "tracks/" + trk.getName()).toPath())));
            assertTrue(new File(user, "logs/" + a.trackName + ".log").isFile());
        } finally {
            server.stop();
        }
    }
}
