package com.cyratia.stracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.app.AlertDialog;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListPopupWindow;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import start.Host;
import vendorserver.VendorServer;

/** The map page, the chart pages and the waypoints (issue 16), through the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapPageTest {
    final Host host = new Host();
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private sTracksActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sTracksActivity a = Robolectric.buildActivity(sTracksActivity.class).setup().get();
        host.settle(4);
        return a;
    }

    private void page(sTracksActivity a, int page) {
        for (int i = 0; i < 9 && a.currentPage != page; i++) {
            a.viewPager.setCurrentItem(a.viewPager.getCurrentItem() + 1, false);
            host.settle(0.1);
        }
    }

    private static Location at(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    /** The text field with this hint in a dialog. */
    static EditText field(View v, String hint) {
        if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = field(((ViewGroup) v).getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }

    static long time = SystemClock.uptimeMillis();

    private static void touch(View v, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        time += 10;
        v.dispatchTouchEvent(MotionEvent.obtain(time, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Robolectric's ShadowGeocoder answers only the listener form of a name search; the app asks
     * in the older blocking form, which on a phone reaches the same geocoder.
     */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            Address place = new Address(Locale.US);
            place.setLatitude(name.equals("Marienplatz,Munich") ? 48.137 : 0);
            place.setLongitude(name.equals("Marienplatz,Munich") ? 11.575 : 0);
            return Arrays.asList(place);
        }
    }

    /** The stand-in vendor server on free ports, with the app's settings pointed at it. */
    private VendorServer server() throws Exception {
        VendorServer server = new VendorServer(folder.newFolder("server"), 0, 0, 0);
        String http = "127.0.0.1:" + server.httpPort();
        RuntimeEnvironment.getApplication().getSharedPreferences(sTracksConfig.PREFS, 0).edit()
                .putString("map_source", "http://" + http + "/tiles").putString("srtm3_url", "xserver:" + http).commit();
        return server;
    }

    private static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void srtmTilesAndOfflineMapTiles() throws Exception {
        VendorServer server = server();
        sTracksActivity a = start();
        host.fix(at(48.5, 11.5));
        page(a, 3);
        TrackMapView map = a.mapView;

        // The picker's offline entry: a box per zoom level with its tiles; OK fetches the checked ones.
        a.menuButton.performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(3);
        AlertDialog tiles = ShadowAlertDialog.getLatestAlertDialog();
        CheckBox zoom15 = a.tileBoxes[15];
        zoom15.setChecked(true);
        host.settle(0.1);
        assertEquals("Selected Tiles:  " + (long) a.tileValues[15], ((TextView) ((ViewGroup) zoom15.getParent()).getChildAt(0)).getText());
        tiles.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(3);
        File offline = new File(a.mapsDir, "Offline_OSM/15");
        assertTrue(offline.list().length > 0);

        // The picker's SRTM3 entry: a tap on the map fetches the tile there, a second tap deletes it.
        a.menuButton.performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(4);
        assertTrue(a.srtmMode);
        File tile = new File(a.srtm3Dir, "N48E011.hgt.zip");
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
        host.settle(0.5);
        assertTrue(tile.length() > 0);
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
        assertFalse(tile.exists());
        a.onBackPressed();
        assertFalse(a.srtmMode);
        server.stop();
    }

    @Test
    @Config(shadows = PlaceGeocoder.class)
    public void mapButtons() {
        sTracksActivity a = start();
        page(a, 3);
        assertEquals(3, a.currentPage);
        TrackMapView map = a.mapView;

        a.zoomOutButton.performClick();
        assertEquals(13, map.getZoom());
        a.zoomInButton.performClick();
        assertEquals(14, map.getZoom());
        map.addCoursePoint(at(48.0, 11.0));
        map.addCoursePoint(at(48.1, 11.2));
        a.zoomFitButton.performClick();
        int zoomFit = map.getZoom();
        assertNotEquals(14, zoomFit);
        assertEquals(11.1, map.getLocationAt(map.getWidth() / 2, map.getHeight() / 2).getLongitude(), 0.01);

        a.lockButton.performClick();
        assertFalse(a.viewPager.isEnabled());
        a.lockButton.performClick();
        assertTrue(a.viewPager.isEnabled());

        a.modeButton.performClick();
        assertEquals(1, a.sensorMode);
        a.modeButton.performClick();
        assertEquals(2, a.sensorMode);
        a.modeButton.performClick();
        assertEquals(0, a.sensorMode);

        a.mapHomeButton.performClick();
        assertEquals("No Home Position", ShadowToast.getTextOfLatestToast());

        a.weatherButton.performClick();
        assertTrue(map.showsRainRadar());
        a.attributionText.performClick();
        assertEquals("https://rainviewer.com", shadowOf(a).getNextStartedActivity().getDataString());
        a.weatherButton.performClick();
        a.attributionText.performClick();
        assertEquals("https://www.openstreetmap.org/copyright", shadowOf(a).getNextStartedActivity().getDataString());

        // Search: a place found by the geocoder, centred.
        a.searchButton.performClick();
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        field(search.getWindow().getDecorView(), "Street").setText("Marienplatz");
        field(search.getWindow().getDecorView(), "City").setText("Munich");
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(0.2);
        Location centre = map.getLocationAt(map.getWidth() / 2, map.getHeight() / 2);
        assertEquals(48.137, centre.getLatitude(), 0.001);
        assertEquals(11.575, centre.getLongitude(), 0.001);

        // The map type picker offers only the free maps (and offline, custom) while not all are unlocked.
        a.menuButton.performClick();
        ListPopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        assertEquals(5, picker.getListView().getAdapter().getCount());
        picker.performItemClick(2);
        assertEquals("OSM Dark", a.mapType);
        assertTrue(map.isDark());

        // Pinch out to four times the span while turning a quarter: two zoom levels in, rotated.
        touch(map, MotionEvent.ACTION_DOWN, 100, 300);
        touch(map, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300, 200, 300);
        touch(map, MotionEvent.ACTION_MOVE, 100, 300, 100, 700);
        touch(map, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300, 100, 700);
        touch(map, MotionEvent.ACTION_UP, 100, 300);
        assertEquals(map.getZoom(), 2 + zoomFit);
        assertEquals(-90, map.getRotation(), 0.1);
        assertFalse(a.viewPager.isEnabled());
        // A fling drops a numbered marker.
        touch(map, MotionEvent.ACTION_DOWN, 100, 300);
        touch(map, MotionEvent.ACTION_MOVE, 400, 300);
        touch(map, MotionEvent.ACTION_UP, 700, 300);
        host.settle(0.5);
        assertEquals(1, map.getCount());
    }
}
