package geo;

import static org.junit.Assert.assertArrayEquals;

import android.location.Location;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The simplifier as com.cyratia.stracks.TrackDistanceFunction drives it (GeoMath.lineDistance over
 * its points); that class does not compile yet, so the test gives the same subclass here.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackSimplifierTest {
    static Location at(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    // Point 1 lies 5.6 m beside the line 0-2; point 2 is a corner far off the line 0-3.
    static final Location[] POINTS = {at(0, 0), at(0.00005, 0.001), at(0, 0.002), at(0.001, 0.003)};

    static int[] simplify(double tolerance) {
        TrackSimplifier simplifier = new TrackSimplifier(tolerance) {
            @Override
            public double distance(int i1, int i2, int i3) {
                return GeoMath.lineDistance(POINTS[i1], POINTS[i2], POINTS[i3]);
            }
        };
        int[] indices = new int[POINTS.length];
        return Arrays.copyOf(indices, simplifier.simplify(indices, POINTS.length));
    }

    @Test
    public void dropsOnlyPointsWithinTheTolerance() {
        assertArrayEquals(new int[] {0, 2, 3}, simplify(6));
        assertArrayEquals(new int[] {0, 1, 2, 3}, simplify(5));
    }
}
