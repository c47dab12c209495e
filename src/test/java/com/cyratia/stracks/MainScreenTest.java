package com.cyratia.stracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cyratia.widgets.DataView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** The main screen (issue 13): start-up, the paged screen, the header, the bottom buttons, the menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {

    /** Lets simulated and real time pass together: the app's background threads sleep in real time. */
    private static void pass(int tenths) throws InterruptedException {
        for (int i = 0; i < tenths; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static sTracksActivity start(boolean granted) throws InterruptedException {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        sTracksActivity a = Robolectric.buildActivity(sTracksActivity.class).setup().get();
        if (granted) {
            pass(40);
        }
        return a;
    }

    private static String text(DataView cell, String name) throws Exception {
        Field field = DataView.class.getDeclaredField(name);
        field.setAccessible(true);
        return (String) field.get(cell);
    }

    @Test
    public void startUpAsksForLocationShowsSplashThenMainScreen() throws Exception {
        sTracksActivity a = start(false);
        assertEquals(View.VISIBLE, a.splashLayout.getVisibility());
        assertNotNull(a.spinnerIcon.getAnimation());
        assertEquals(2000, a.splashProgress.getMax());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(new java.io.File(a.programFolder, "gps").isDirectory());
        // The prompt is left past the splash's end, then denied: the splash stays with no menu over it; a grant then lays out.
        pass(40);
        a.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, a.splashLayout.getVisibility());
        assertNull(ShadowPopupMenu.getLatestPopupMenu());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        a.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        pass(40);
        assertEquals(View.GONE, a.splashLayout.getVisibility());
        assertEquals(View.VISIBLE, a.viewPager.getVisibility());
        assertEquals(View.VISIBLE, a.headerLayout.getVisibility());

        // A grant before the splash's end: the main screen, and still no menu at the end.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sTracksActivity b = Robolectric.buildActivity(sTracksActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        b.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        pass(40);
        assertEquals(View.VISIBLE, b.viewPager.getVisibility());
        assertNull(ShadowPopupMenu.getLatestPopupMenu());
    }

    @Test
    public void pagedScreenWrapsAroundAndShowsFields() throws Exception {
        sTracksActivity a = start(true);
        assertEquals(9, a.pageViews.length);
        assertEquals(900, a.viewPager.getAdapter().getCount());
        assertEquals(0, a.currentPage);
        DataView first = (DataView) ((ViewGroup) a.pageGrids[0].getChildAt(0)).getChildAt(0);
        assertEquals("Time", text(first, "label"));
        assertEquals("0:00", text(first, "value"));
        // No sensor: the Power and Heart Rate labels stand alone and the heart-rate icon is hidden.
        ViewGroup sensorRow = (ViewGroup) a.pageGrids[0].getChildAt(3);
        assertEquals("Power", text((DataView) sensorRow.getChildAt(0), "label"));
        assertEquals("Heart Rate", text((DataView) sensorRow.getChildAt(1), "label"));
        assertEquals(View.GONE, a.heartRateIcon.getVisibility());

        // One page back from the first visible page wraps to the last visible one (page 5).
        a.viewPager.setCurrentItem(a.viewPager.getCurrentItem() - 1, false);
        pass(1);
        assertEquals(5, a.currentPage);
        a.viewPager.setCurrentItem(a.viewPager.getCurrentItem() + 2, false);
        pass(1);
        assertEquals(1, a.currentPage);
        ViewGroup altitudes = (ViewGroup) a.pageGrids[1].getChildAt(2);
        assertEquals("Max Altitude", text((DataView) altitudes.getChildAt(0), "label"));
        assertEquals("Min Altitude", text((DataView) altitudes.getChildAt(1), "label"));

        // Sensors connect, as DataService reports them: back on page 0 their names join the labels.
        for (String[] sensor : new String[][] {{"hrate", "4711"}, {"power", "12"}}) {
            a.sendBroadcast(new Intent("STRACKS_UPDATE_DEVICE_MESSAGE").putExtra("device", sensor[0])
                    .putExtra("id", Integer.parseInt(sensor[1])).putExtra("msg", "connected").putExtra("val", "TRACKING"));
        }
        pass(1);
        a.viewPager.setCurrentItem(a.viewPager.getCurrentItem() - 1, false);
        pass(1);
        sensorRow = (ViewGroup) a.pageGrids[0].getChildAt(3);
        assertEquals("Power  (12)", text((DataView) sensorRow.getChildAt(0), "label"));
        assertEquals("Heart Rate (4711)", text((DataView) sensorRow.getChildAt(1), "label"));
        assertEquals(View.VISIBLE, a.heartRateIcon.getVisibility());

        // Power since the waypoint: 1.2 MJ over 10 s moving and a 2 s pause is 100 W.
        a.pageFields[0][0] = 41;
        a.movingTime = 10000;
        a.currentBreak = 2000;
        a.energySum = 1200000;
        a.fillPage(0);
        assertEquals("100", text((DataView) ((ViewGroup) a.pageGrids[0].getChildAt(0)).getChildAt(0), "value"));
    }

    @Test
    public void headerShowsGpsStateAndLongPressVibrates() throws Exception {
        sTracksActivity a = start(true);
        assertTrue(a.statusText.getText().toString().startsWith("GPS"));
        a.headerText.performLongClick();
        assertTrue(shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void startsWithoutExternalStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState("unknown");
        sTracksActivity a = start(true);
        assertNull(a.externalFilesDir);
        assertEquals(View.VISIBLE, a.viewPager.getVisibility());
    }

    @Test
    public void bottomButtonsVolumeKeysAndBack() throws Exception {
        sTracksActivity a = start(true);
        // The left button's caption names its own long action (Waypoint), not the right one's.
        a.setLeftButton("EXIT");
        assertEquals("EXIT\nWaypoint", a.leftButton.getText().toString());
        // Button 3 runs its configured action 0: resume, which starts the timer.
        a.rightButton.performClick();
        assertTrue(a.timerRunning);
        // Volume up, set to action 0, pauses again.
        a.buttonActions[8] = 0;
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(a.timerRunning);
        // Back leaves layout edit mode; outside it, Back asks before it quits.
        a.startLayoutEdit();
        a.onBackPressed();
        assertFalse(a.editMode);
        a.onBackPressed();
        new start.Host().confirm();
        pass(2);
        assertTrue(a.isFinishing());
    }

    @Test
    public void headerMenuButtonOpensMainMenu() throws Exception {
        sTracksActivity a = start(true);
        a.findViewById(R.id.header_menu_button).performClick();
        assertNotNull(ShadowPopupMenu.getLatestPopupMenu());
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().size() > 0);
    }
}
