/*
 * Tests LocationCorrector's heights from zipped elevation tiles: one tile built in the temporary
 * folder for reading and interpolation, and one fetched from a local VendorServer. The second test
 * shows the order a fetch needs. While disconnected, nothing is downloaded. After
 * setConnected(true), a lookup starts a background fetcher. The height can be read once that
 * thread has finished.
 */
package geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vendorserver.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class LocationCorrectorTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    static Location at(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    /** N48E011: 0 m everywhere except row 600 (48.5 N), where columns 600 and 601 are 100 and 200 m. */
    void writeTile() throws Exception {
        // DataOutputStream writes big-endian shorts, 1201 x 1201 of them row by row, so index 600
        // * 1201 + 600 is row 600, column 600.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), "N48E011.hgt.zip")))) {
            zip.putNextEntry(new ZipEntry("N48E011.hgt"));
            DataOutputStream out = new DataOutputStream(zip);
            for (int i = 0; i < 1201 * 1201; i++)
                out.writeShort(i == 600 * 1201 + 600 ? 100 : i == 600 * 1201 + 601 ? 200 : 0);
            out.flush();
        }
    }

    @Test
    public void readsHeightsFromTheTileAroundTheLocation() throws Exception {
        writeTile();
        LocationCorrector srtm = new LocationCorrector(folder.getRoot(), null, "xserver:127.0.0.1:1");
        assertEquals(100, srtm.getAltitude(at(48.5, 11.5)), 1e-6);
        // Half a cell east lies midway between the 100 m and 200 m posts, so the interpolated
        // height is 150.
        assertEquals(150, srtm.getAltitude(at(48.5, 11.5 + 0.5 / 1200)), 1e-6);
        // No tile in the folder covers 47.5 N, so the lookup gives -9999.
        assertEquals(-9999, srtm.getAltitude(at(47.5, 11.5)), 0);

        // Offsets of 0.4 and -0.3 of a cell both round to the nearest post, 48.5 N 11.5 E.
        Location grid = LocationCorrector.nearestGridPoint(at(48.5 + 0.4 / 1200, 11.5 - 0.3 / 1200));
        assertEquals(48.5, grid.getLatitude(), 1e-9);
        assertEquals(11.5, grid.getLongitude(), 1e-9);
    }

    @Test
    public void fetchesAMissingTileFromTheServerOnlyWhileConnected() throws Exception {
        VendorServer server = new VendorServer(folder.newFolder("server"), 0, 0, 0);
        File dir = folder.newFolder("srtm3");
        LocationCorrector srtm = new LocationCorrector(dir, null, "xserver:127.0.0.1:" + server.httpPort());
        assertEquals(-9999, srtm.getAltitude(at(48.5, 11.5)), 0);
        // While not connected, a missing tile starts no fetcher.
        assertNull(srtm.fetcher);
        srtm.setConnected(true);
        // The first connected lookup still gives -9999, because the tile only arrives later in the
        // fetcher thread.
        assertEquals(-9999, srtm.getAltitude(at(48.5, 11.5)), 0);
        // join waits for the download to finish; the server is stopped before the last read, so
        // that height has to come from the tile now stored in dir.
        srtm.fetcher.join();
        server.stop();
        assertEquals(0, srtm.getAltitude(at(48.5, 11.5)), 0);
    }
}
