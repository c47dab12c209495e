/*
 * Robolectric tests that drive the main activity through its map, chart and waypoint pages. Each
 * test starts the activity with start(), which grants location permission and lets startup finish
 * through the shared Host, then moves to a page with page(). Tests that need a network first call
 * server(), which starts a VendorServer, points the tile and elevation settings at its HTTP port
 * and fetches one elevation tile, so these settings must be written before start(). touch() and
 * tap() build synthetic pointer events on one static clock, and PlaceGeocoder replaces the
 * platform geocoder with one known place for search and address lookups.
 */
package com.cyratia.stracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import com.cyratia.widgets.DataView;
import start.Host;
import vendorserver.VendorServer;

/** The map page, the chart pages and the waypoints (issue 16), through the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = MapPageTest.PlaceGeocoder.class)
public class MapPageTest {
    /**
     * Feeds GPS fixes with fix() and lets queued work run with settle(); every helper and test
     * uses this one instance.
     */
    final Host host = new Host();
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Data folder of the vendor server, set only by server(); the waypoint test reads uploaded
     * photos and waypoints from it.
     */
    File data;

    /**
     * Permission is granted before the activity is built so its setup sees it; settle(4) lets the
     * startup work queued during setup run before the test touches the activity.
     */
    private sTracksActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sTracksActivity a = Robolectric.buildActivity(sTracksActivity.class).setup().get();
        host.settle(4);
        return a;
    }

    /**
     * Steps the pager forward one item at a time, without smooth scrolling, until currentPage
     * matches; the cap of 9 steps ends the loop when the page is never reached, and the caller's
     * later asserts then fail.
     */
    private void page(sTracksActivity a, int page) {
        for (int i = 0; i < 9 && a.currentPage != page; i++) {
            a.viewPager.setCurrentItem(a.viewPager.getCurrentItem() + 1, false);
            host.settle(0.1);
        }
    }

    /**
     * Builds a fix from the "gps" provider with a fixed 5 m accuracy and no altitude, speed or
     * time; callers set any of these themselves, as the waypoint test does with altitude.
     */
    private static Location at(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        return l;
    }

    /**
     * Reads a private DataView field such as "label" or "value" by reflection; a wrong name throws
     * NoSuchFieldException and fails the test.
     */
    private static Object field(DataView cell, String name) throws Exception {
        java.lang.reflect.Field field = DataView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(cell);
    }

    /** The text field with this hint in a dialog. */
    static EditText field(View v, String hint) {
        // Depth-first search that returns the first match in child order. String.valueOf turns a
        // missing hint into "null", so such a field never matches a real hint; the search returns
        // null when nothing matches.
        if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = field(((ViewGroup) v).getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * One clock shared by all synthetic events. It starts at uptime and moves on 10 ms per event,
     * so the events of a gesture arrive in increasing time order.
     */
    static long time = SystemClock.uptimeMillis();

    /**
     * Takes x,y pairs, one per pointer, with pointer ids 0 to n-1; the integer division drops a
     * trailing odd value. For example, 100,300,200,300 gives two pointers 100 px apart on one row.
     */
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
        // Down time and event time are both the current clock value; meta and button state are 0,
        // precision is 1 and device, edge flags, source and flags are 0.
        v.dispatchTouchEvent(MotionEvent.obtain(time, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * A geocoder that knows one place. Robolectric's ShadowGeocoder answers only the listener form
     * of a name search; the app asks in the older blocking form, as a phone answers it too.
     */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * The one place both lookups return. The search test expects the map to centre on it, and
         * the waypoint dialog expects its address line.
         */
        static Address place() {
            Address place = new Address(Locale.US);
            place.setLatitude(48.137);
            place.setLongitude(11.575);
            place.setAddressLine(0, "Marienplatz, Munich");
            return place;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Matches only the exact joined text with no space after the comma, which is how the
            // search dialog's Street and City entries must reach it; any other name gets an empty
            // list.
            return name.equals("Marienplatz,Munich") ? Arrays.asList(place()) : Arrays.asList();
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            // Reverse lookup within a summed latitude and longitude difference of 0.01 degrees.
            // The waypoint intent's 48.137, 11.575 gives 0 and so returns the address; the fix at
            // 48.1, 11.5 gives 0.037 + 0.075 = 0.112 and returns nothing.
            return Math.abs(lat - 48.137) + Math.abs(lon - 11.575) < 0.01 ? Arrays.asList(place()) : Arrays.asList();
        }
    }

    /** The stand-in vendor server on free ports, with the app's settings pointed at it. */
    private VendorServer server(int requestPort, int linePort) throws Exception {
        // TemporaryFolder refuses a folder name it has already made, so server() can run only once
        // per test.
        data = folder.newFolder("server");
        // One account line of user, password and mail; the waypoint test stores the same user and
        // password in the settings so the uploads log in.
        Files.write(new File(data, "accounts.txt").toPath(), "anna secret anna@mail.example\n".getBytes());
        VendorServer server = new VendorServer(data, requestPort, linePort, 0);
        String http = "127.0.0.1:" + server.httpPort();
        // Both the map tile source and the elevation source point at the server's HTTP port;
        // commit() writes them synchronously, so the activity started afterwards reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences(sTracksConfig.PREFS, 0).edit()
                .putString("map_source", "http://" + http + "/tiles").putString("srtm3_url", "xserver:" + http).commit();
        // The elevation tile where the fixes are, as the service fetches it.
        File tile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "srtm3/N48E011.hgt.zip");
        tile.getParentFile().mkdirs();
        // Fetches the tile for the fixes' area before the activity starts; the SRTM test then
        // deletes it with one tap and fetches it again with a second.
        assertTrue(new net.Downloader().download("http://" + http + "/srtm3/" + tile.getName(), tile));
        return server;
    }

    private static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void srtmTilesAndOfflineMapTiles() throws Exception {
        VendorServer server = server(0, 0);
        File tile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "srtm3/N48E011.hgt.zip");
        sTracksActivity a = start();
        // A fix at 48.5, 11.5 lies in the N48E011 tile that the later taps delete and fetch.
        host.fix(at(48.5, 11.5));
        page(a, 3);
        TrackMapView map = a.mapView;

        // The picker's offline entry: a box per zoom level with its tiles; OK fetches the checked ones.
        a.menuButton.performClick();
        // Picker index 3 is the offline entry, after the three free map types counted in
        // mapButtons.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(3);
        AlertDialog tiles = ShadowAlertDialog.getLatestAlertDialog();
        CheckBox zoom15 = a.tileBoxes[15];
        zoom15.setChecked(true);
        host.settle(0.1);
        // The row's first child is its label, with two spaces before the tile count taken from
        // tileValues as a whole number.
        assertEquals("Selected Tiles:  " + (long) a.tileValues[15], ((TextView) ((ViewGroup) zoom15.getParent()).getChildAt(0)).getText());
        tiles.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives the tile downloads time to write into the Offline_OSM folder for zoom 15; if the
        // folder was never made, list() returns null and the test fails.
        host.settle(3);
        File offline = new File(a.mapsDir, "Offline_OSM/15");
        assertTrue(offline.list().length > 0);

        // The picker's SRTM3 entry: a tap on the map deletes the tile there, a second tap fetches it.
        a.menuButton.performClick();
        // Picker index 4 is the SRTM3 entry, which puts the activity into srtmMode.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(4);
        assertTrue(a.srtmMode);
        // Taps the centre of the map, where the tile lies for this fix; the first tap removes the
        // existing file at once.
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
        assertFalse(tile.exists());
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
        host.settle(0.5);
        assertTrue(tile.length() > 0);
        // Back leaves srtmMode instead of leaving the activity.
        a.onBackPressed();
        assertFalse(a.srtmMode);
        server.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chartPagesAndCompass() throws Exception {
        SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences(sTracksConfig.PREFS, 0).edit();
        // Makes pages 6 to 8 visible so the chart loop below finds all four line charts.
        for (int p = 6; p <= 8; p++) e.putBoolean("view_visible_" + p, true);
        e.putInt("field-0-0", 21).commit();    // the first page's first field: the compass
        // The orientation sensor is added before start() so the activity can register for it
        // during setup.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(orientation);
        sTracksActivity a = start();

        // The compass field turns with the orientation sensor.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
                .setValues(new float[] {100, 0, 0}).setTimestamp(1).build());
        DataView compass = (DataView) a.compassView;
        assertEquals("Compass  100.0\u00b0", field(compass, "label"));
        // The value is a 23-character window of compassScale; which window is picked depends on
        // the heading.
        assertEquals(a.compassScale.substring(26, 49), field(compass, "value"));
        // Satellites: one GPS satellite used in the fix, one GLONASS, one Galileo, one too weak.
        GnssStatus.Builder sats = new GnssStatus.Builder();
        // Arguments are constellation, satellite id, C/N0, elevation, azimuth, ephemeris, almanac,
        // used in fix, then no carrier frequency and no baseband C/N0. Only this satellite is used
        // in the fix.
        sats.addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 30, 40, 120, true, true, true, false, 0, false, 0);
        sats.addSatellite(GnssStatus.CONSTELLATION_GLONASS, 70, 20, 30, 200, true, true, false, false, 0, false, 0);
        sats.addSatellite(GnssStatus.CONSTELLATION_GALILEO, 11, 25, 50, 300, true, true, false, false, 0, false, 0);
        // C/N0 of 1 makes this the weak satellite that the counts below leave out.
        sats.addSatellite(GnssStatus.CONSTELLATION_GPS, 9, 1, 10, 10, true, true, false, false, 0, false, 0);
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateGnssStatus(sats.build());
        page(a, 4);
        // GPS has two satellites, but the weak one is not counted, leaving one used of one; under
        // ALL, three are counted and one of them is used.
        assertEquals("1 / 1", a.gpsCount.getText().toString());
        assertEquals("ALL", a.filterTitle.getText().toString());
        assertEquals("1 / 3", a.filterCount.getText().toString());
        assertTrue(Host.pixels(a.gpsBarChart, 0xFF6996D4) > 0);    // the bar of the satellite in the fix: SNR 30 of 50
        // Three clicks step the filter from ALL to the GLONASS constellation, whose one satellite
        // is not used in the fix, hence "0 / 1".
        a.filterBarChart.performClick();
        a.filterBarChart.performClick();
        a.filterBarChart.performClick();
        assertEquals("\u0413\u041b\u041e\u041d\u0410\u0421\u0421", a.filterTitle.getText().toString());
        assertEquals("0 / 1", a.filterCount.getText().toString());

        // Elevation: the profile button steps through GPS, SRTM3, barometer and all.
        page(a, 5);
        assertTrue(a.chartTitle.getText().toString().endsWith("(gps)"));
        // Each press of the profile button moves the elevation source on by one, and the chart
        // title names the current source.
        a.elevationPage.findViewById(R.id.imgbut_scroll).performClick();
        assertTrue(a.chartTitle.getText().toString().endsWith("(srtm3)"));
        a.elevationPage.findViewById(R.id.imgbut_scroll).performClick();
        assertTrue(a.chartTitle.getText().toString().endsWith("(baro)"));
        a.elevationPage.findViewById(R.id.imgbut_scroll).performClick();
        assertTrue(a.chartTitle.getText().toString().endsWith("(all)"));

        // Each line chart: zoom + widens it and locks the pager for scrolling, zoom - resets it.
        // At either width the x-axis labels stand apart.
        for (int p = 5; p <= 8; p++) {
            page(a, p);
            View chart = a.pageViews[p].findViewById(R.id.Chart_LineHist);
            // The width is read before zooming so that both the 3/2 widening and the reset can be
            // checked against it.
            int width = chart.getLayoutParams().width;
            assertTrue(labelsApart(chart) >= 3);
            a.pageViews[p].findViewById(R.id.imgbut_ZoomPlus).performClick();
            // Allows 1 px of rounding, because three halves of an odd width is not a whole number.
            assertEquals(width * 3 / 2, chart.getLayoutParams().width, 1);
            assertFalse(a.viewPager.isEnabled());
            // Lets the widened chart lay out again before it is drawn for counting.
            host.settle(0.1);
            assertTrue(labelsApart(chart) >= 4);
            a.pageViews[p].findViewById(R.id.imgbut_ZoomMinus).performClick();
            assertEquals(width, chart.getLayoutParams().width);
            assertTrue(a.viewPager.isEnabled());
        }
    }

    /** How many x-axis labels a chart draws under its plot, each a third of the text height or more from the one before. */
    private static int labelsApart(View chart) {
        // Draws the chart and scans it column by column below 86% of its height plus 2 px. A
        // column with ink starts a new label only after at least text/3 blank columns; blank
        // starts at text, so the first inked column always counts. For a 400 px chart, text is 40
        // and the gap must be 13 columns or more.
        Bitmap b = Host.draw(chart);
        int text = (int) (chart.getHeight() * 0.1f), blank = text, count = 0;
        for (int x = 0; x < b.getWidth(); x++) {
            boolean ink = false;
            // The inner loop stops at the first pixel with any alpha in the column.
            for (int y = (int) (chart.getHeight() * 0.86f) + 2; y < b.getHeight() && !ink; y++) ink = Color.alpha(b.getPixel(x, y)) > 0;
            if (ink && blank >= text / 3) count++;
            blank = ink ? 0 : blank + 1;
        }
        return count;
    }

    @Test
    public void waypointsDialogPhotoAndList() throws Exception {
        // The app's request and photo ports are fixed (9667, 8888); the host is the setting.
        VendorServer server = server(9667, 8888);
        // The host and the account from server() let the waypoint and photo uploads reach the
        // server.
        RuntimeEnvironment.getApplication().getSharedPreferences(sTracksConfig.PREFS, 0).edit()
                .putString("server_host", "127.0.0.1").putString("user", "anna").putString("password", "secret").commit();
        sTracksActivity a = start();
        Location fix = at(48.1, 11.5);
        fix.setAltitude(520);
        host.fix(fix);
        host.settle(1);
        page(a, 3);
        TrackMapView map = a.mapView;

        // Home and a waypoint at the position, from the main menu: home for the map's home button, a marker.
        menu(a, "Home");
        menu(a, "Waypoint");
        // Home and the waypoint were both added, yet the map counts one marker.
        assertEquals(1, map.getCount());
        assertTrue(new File(a.waypointDir, "Home.wpt").isFile());
        // Moves the map away first, so the home button has to centre it back on the home position.
        map.setCenter(0, 0);
        a.mapHomeButton.performClick();
        assertEquals(48.1, map.getLocationAt(map.getWidth() / 2, map.getHeight() / 2).getLatitude(), 1e-4);

        // A waypoint chosen in the list for editing: its dialog with the address; OK saves and uploads it.
        a.onActivityResult(9003, Activity.RESULT_OK, new Intent().putExtra("waypoint_latitude", 48.137)
                .putExtra("waypoint_longitude", 11.575).putExtra("waypoint_altitude", 519.6)
                .putExtra("waypoint_name", "Old").putExtra("waypoint_selected", true));
        // Lets the address lookup for 48.137, 11.575 finish before the dialog's fields are read.
        host.settle(0.5);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        View form = edit.getWindow().getDecorView();
        assertEquals("Marienplatz, Munich", ((TextView) form.findViewById(R.id.waypoint_location)).getText().toString());
        assertEquals("520.00", ((TextView) form.findViewById(R.id.waypoint_elevation_value)).getText().toString());
        ((EditText) form.findViewById(R.id.waypoint_name_value)).setText("Town Hall");

        // A photo for it: the camera's picture is saved and sent to the server's line port.
        edit.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The neutral button starts the camera for a result; receiveResult hands back a 40 by 30
        // bitmap in the "data" extra.
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        // Gives the save and the upload to the server time to finish before the files are checked.
        host.settle(3);
        assertTrue(new File(a.photoDir, "waypoint.jpg").length() > 0);
        // Expects a single folder under users holding one uploaded photo.
        File device = new File(data, "users").listFiles()[0];
        assertEquals(1, new File(device, "photos").list().length);

        // OK saves the waypoint under its new name both on the device and under the account's
        // waypoints on the server, and the map then counts two markers.
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(2);
        File saved = new File(a.waypointDir, "Town Hall.wpt");
        assertTrue(saved.isFile());
        assertTrue(new File(data, "users/anna/waypoints/Town Hall.wpt").isFile());
        assertEquals(2, map.getCount());

        // A file chosen in the waypoint list to be shown: the map page centred on it at zoom 15.
        page(a, 0);
        // Request code 9004 with the show flag centres the map on the saved file at zoom 15; the
        // page switch to the map happens only after settling.
        a.onActivityResult(9004, Activity.RESULT_OK, new Intent().putExtra("extra_file_path", saved.getPath())
                .putExtra("extra_show_waypoint", true));
        assertEquals(15, map.getZoom());
        assertEquals(11.575, map.getLocationAt(map.getWidth() / 2, map.getHeight() / 2).getLongitude(), 1e-4);
        host.settle(0.2);
        assertEquals(3, a.currentPage);
        server.stop();
    }

    /**
     * Opens the header popup and runs its listener for every item titled exactly so; when no title
     * matches, nothing happens and the caller's next assert fails.
     */
    private static void menu(sTracksActivity a, String title) {
        a.findViewById(R.id.header_menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++)
            if (popup.getMenu().getItem(i).getTitle().toString().equals(title))
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
    }

    @Test
    public void mapButtons() throws Exception {
        VendorServer server = server(0, 0);
        // The rain-radar layer fetches its tiles from the same test server.
        RuntimeEnvironment.getApplication().getSharedPreferences(sTracksConfig.PREFS, 0).edit()
                .putString("radar_source", "http://127.0.0.1:" + server.httpPort() + "/tiles").commit();
        sTracksActivity a = start();
        page(a, 3);
        assertEquals(3, a.currentPage);
        TrackMapView map = a.mapView;

        // Starting from zoom 14, one zoom-out gives 13 and one zoom-in gives 14 again.
        a.zoomOutButton.performClick();
        assertEquals(13, map.getZoom());
        a.zoomInButton.performClick();
        assertEquals(14, map.getZoom());
        // Course points at longitudes 11.0 and 11.2 make zoom-fit centre on 11.1 at a zoom other
        // than 14.
        map.addCoursePoint(at(48.0, 11.0));
        map.addCoursePoint(at(48.1, 11.2));
        a.zoomFitButton.performClick();
        int zoomFit = map.getZoom();
        assertNotEquals(14, zoomFit);
        assertEquals(11.1, map.getLocationAt(map.getWidth() / 2, map.getHeight() / 2).getLongitude(), 0.01);

        // The lock button toggles whether the pager can be swiped.
        a.lockButton.performClick();
        assertFalse(a.viewPager.isEnabled());
        a.lockButton.performClick();
        assertTrue(a.viewPager.isEnabled());

        // The mode button cycles sensorMode 0, 1, 2 and back to 0.
        a.modeButton.performClick();
        assertEquals(1, a.sensorMode);
        a.modeButton.performClick();
        assertEquals(2, a.sensorMode);
        a.modeButton.performClick();
        assertEquals(0, a.sensorMode);

        // No home position has been set in this test, so the home button only shows a toast.
        a.mapHomeButton.performClick();
        assertEquals("No Home Position", ShadowToast.getTextOfLatestToast());

        // Weather: the rain-radar layer's tiles are fetched and drawn over the map.
        a.weatherButton.performClick();
        assertTrue(map.showsRainRadar());
        // Drawing the map makes it request the radar tiles it needs; settling then lets them
        // download into the Rain_Radar folder for the current zoom.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        host.settle(1);
        assertTrue(new File(a.mapsDir, "Rain_Radar/" + map.getZoom()).list().length > 0);
        a.attributionText.performClick();
        assertEquals("https://rainviewer.com", shadowOf(a).getNextStartedActivity().getDataString());
        a.companyLogo.performClick();
        assertEquals("https://rainviewer.com", shadowOf(a).getNextStartedActivity().getDataString());
        a.weatherButton.performClick();
        a.attributionText.performClick();
        assertEquals("https://www.openstreetmap.org/copyright", shadowOf(a).getNextStartedActivity().getDataString());

        // Search: a place found by the geocoder, centred.
        a.searchButton.performClick();
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        // The search dialog's fields are found by hint, not by id.
        field(search.getWindow().getDecorView(), "Street").setText("Marienplatz");
        field(search.getWindow().getDecorView(), "City").setText("Munich");
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(0.2);
        Location centre = map.getLocationAt(map.getWidth() / 2, map.getHeight() / 2);
        assertEquals(48.137, centre.getLatitude(), 0.001);
        assertEquals(11.575, centre.getLongitude(), 0.001);

        // The map type picker offers only the free maps (then offline map, SRTM3 tiles) while not all are unlocked.
        a.menuButton.performClick();
        ListPopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        // Five entries: the three free map types, then the offline map and the SRTM3 tiles; index
        // 2 is OSM Dark.
        assertEquals(5, picker.getListView().getAdapter().getCount());
        picker.performItemClick(2);
        assertEquals("OSM Dark", a.mapType);
        assertTrue(map.isDark());

        // Pinch out to four times the span while turning a quarter: two zoom levels in, rotated.
        touch(map, MotionEvent.ACTION_DOWN, 100, 300);
        // The action carries pointer index 1. The pointers start 100 px apart on one row; after
        // the move they are 400 px apart in a column, so the span grows four times, which is two
        // zoom levels, and the line between them turns a quarter, which is the expected -90
        // degrees.
        touch(map, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300, 200, 300);
        touch(map, MotionEvent.ACTION_MOVE, 100, 300, 100, 700);
        touch(map, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300, 100, 700);
        touch(map, MotionEvent.ACTION_UP, 100, 300);
        // The search only re-centred the map, so the zoom is still the zoom-fit level plus the two
        // from the pinch.
        assertEquals(map.getZoom(), 2 + zoomFit);
        assertEquals(-90, map.getRotation(), 0.1);
        assertFalse(a.viewPager.isEnabled());
        // A fling drops a numbered marker.
        touch(map, MotionEvent.ACTION_DOWN, 100, 300);
        // The pointer moves 600 px across three events 10 ms apart, fast enough to count as a
        // fling, which drops one marker.
        touch(map, MotionEvent.ACTION_MOVE, 400, 300);
        touch(map, MotionEvent.ACTION_UP, 700, 300);
        host.settle(0.5);
        assertEquals(1, map.getCount());
        server.stop();
    }
}
