/*
 * Tests ChartModel's projection, following, course view and tile download on a view measured and
 * laid out at 800 x 600 px, with a TrackListener overlay at zoom 14. Projection is checked by
 * mapping locations to the screen with toScreen and back with getLocationAt. Locking and touch
 * decide whether setPosition moves the map. downloadTiles fills the cache folder from a local
 * VendorServer and reports through getStats.
 */
package maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.view.View;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import overlay.TrackListener;
import vendorserver.VendorServer;

/** The map as sTracksInit builds it (TrackMapView, in the still excluded main-screen package, adds only its owner). */
@RunWith(RobolectricTestRunner.class)
public class ChartModelTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    static Location at(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    ChartModel map(String url) {
        // The empty body makes an anonymous subclass, and the temporary folder serves as the tile
        // cache.
        ChartModel map = new ChartModel(RuntimeEnvironment.getApplication(), url, folder.getRoot()) { };
        // Measuring and layout come before any projection, so the view centre is at (400, 300).
        map.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 800, 600);
        map.setOverlay(new TrackListener(RuntimeEnvironment.getApplication(), map));
        map.setZoom(14);
        return map;
    }

    @Test
    public void trackPointsProjectToTheViewAndBack() {
        ChartModel map = map(null);
        map.setPosition(at(47.26, 11.39), true);
        float[] center = map.toScreen(47.26, 11.39);
        // The position just set lands at the view centre.
        assertEquals(400, center[0], 0.01);
        assertEquals(300, center[1], 0.01);
        for (Location l : new Location[] {at(47.27, 11.40), at(47.25, 11.37)}) {
            map.addTrackPoint(l);
            float[] p = map.toScreen(l.getLatitude(), l.getLongitude());
            // Screen positions are rounded to whole pixels here, which is why the round trip is
            // only checked to 1e-4 degrees.
            Location back = map.getLocationAt(Math.round(p[0]), Math.round(p[1]));
            assertEquals(l.getLatitude(), back.getLatitude(), 1e-4);
            assertEquals(l.getLongitude(), back.getLongitude(), 1e-4);
        }
        // north is up: the northern point lies above the centre
        assertTrue(map.toScreen(47.27, 11.40)[1] < 300);
    }

    @Test
    public void lockedMapStaysWhileScrolledMapStopsFollowing() {
        ChartModel map = map(null);
        map.setPosition(at(47.26, 11.39), true);
        // While locked, the map ignores the new position and keeps 47.26 at its centre.
        map.setLocked(true);
        map.setPosition(at(48.0, 12.0), true);
        assertEquals(47.26, map.getLocationAt(400, 300).getLatitude(), 1e-6);
        map.setLocked(false);
        map.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 400, 300, 0));
        // A 100 px drag to the left after unlocking turns auto-centring off, so the next
        // setPosition does not recentre and the centre stays near 47.26 instead of moving to 48.0.
        map.onTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 300, 300, 0));
        assertTrue(!map.isAutoCenter());
        map.setPosition(at(48.0, 12.0), true);
        assertTrue(map.getLocationAt(400, 300).getLatitude() < 47.3);
    }

    @Test
    public void courseIsShownWhole() {
        ChartModel map = map(null);
        map.addCoursePoint(at(47.0, 11.0));
        map.addCoursePoint(at(47.5, 11.8));
        // showCourse must choose centre and zoom so that both ends of the course fall inside 800 x
        // 600, without dropping below zoom 9.
        map.showCourse();
        for (float[] p : new float[][] {map.toScreen(47.0, 11.0), map.toScreen(47.5, 11.8)})
            assertTrue(p[0] >= 0 && p[0] <= 800 && p[1] >= 0 && p[1] <= 600);
        assertTrue(map.getZoom() >= 9);
    }

    @Test
    public void offlineDownloadFetchesTheTilesInViewIntoTheCacheFolder() throws Exception {
        VendorServer server = new VendorServer(folder.newFolder("server"), 0, 0, 0);
        try {
            ChartModel map = map("http://127.0.0.1:" + server.httpPort() + "/tiles");
            map.setCenter(47.26, 11.39);
            // Worked tile: at zoom 10, x = floor((11.39 + 180) / 360 * 1024) = 544, and latitude
            // 47.26 gives row 359, hence 10/544/359.png.
            map.downloadTiles(10, 100);
            // the 800 x 600 px in view at zoom 14 lie in one tile at zoom 10
            assertTrue(new File(folder.getRoot(), "OSM_Standard/10/544/359.png").length() > 0);
            assertTrue(map.getStats().contains("fetched 1,"));
            // With a limit of 2 tiles the stats reach 3, the earlier 1 plus these 2.
            map.downloadTiles(16, 2);      // the dialog's tile count caps the download
            assertTrue(map.getStats().contains("fetched 3,"));
        } finally {
            server.stop();
        }
    }
}
