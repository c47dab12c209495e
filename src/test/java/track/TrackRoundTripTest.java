package track;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackRoundTripTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writtenTrackReadsBackWithPointsAndLap() throws Exception {
        File file = folder.newFile("t.trk");
        TrackWriter2 writer = new TrackWriter2(file);
        writer.writeHeader("Run", "Morning", "desc");
        long t0 = 1_700_000_000_000L;
        for (int i = 0; i < 4; i++) {
            Location l = new Location("gps");
            l.setLatitude(48.0 + i * 0.001);
            l.setLongitude(11.0);
            l.setAccuracy(5);
            writer.addSample(t0 + i * 1000, l, 500 + i, 3.0, i, 0, 120 + i, 0);
            if (i == 1) writer.addLap();
        }
        assertEquals(4, writer.close());

        List<Location> points = new ArrayList<>();
        int[] laps = new int[1];
        int[] heart = new int[1];
        new TrackFile(file) {
            @Override public boolean onPointRead(int n, Location location, double distance, double speed, double ascent, int heartRate, int power) {
                points.add(location);
                heart[0] = heartRate;
                return true;
            }
            @Override public void onLap(int lapcount) { laps[0]++; }
        }.read();

        assertEquals(4, points.size());
        assertEquals(1, laps[0]);
        assertEquals(48.003, points.get(3).getLatitude(), 1e-6);
        assertEquals(503, points.get(3).getAltitude(), 0.1);
        assertEquals(t0 + 3000, points.get(3).getTime());
        assertEquals(123, heart[0]);
    }
}
