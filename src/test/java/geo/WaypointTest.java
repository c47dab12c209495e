/*
 * Writes a Waypoint to a file and reads it back into a fresh Waypoint, checking that name,
 * position and altitude survive and that the space in the name is stored as "~".
 */
package geo;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaypointTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void waypointFileRoundTrip() throws Exception {
        File file = new File(folder.getRoot(), "my spot.wpt");
        // After the date and time come longitude, latitude and altitude, as the reads below
        // confirm.
        new Waypoint("my spot", "2024-05-01", "12:30:00", 11.5, 48.25, 520.5).write(file);
        // WayPointFileImporter names the file after the third field, "~" read as a space.
        assertEquals("my~spot", Files.readAllLines(file.toPath()).get(0).split(" ")[2]);

        Waypoint point = new Waypoint();
        // Reading fills the empty Waypoint from the file, and the stored "~" comes back as a space
        // in the name.
        point.read(file);
        Location location = point.getLocation();
        assertEquals("my spot", point.getName());
        assertEquals(48.25, location.getLatitude(), 1e-7);
        assertEquals(11.5, location.getLongitude(), 1e-7);
        assertEquals(520.5, location.getAltitude(), 1e-6);
    }
}
