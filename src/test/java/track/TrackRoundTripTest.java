/*
 * Writes tracks in each format the app handles and reads them back. TrackFileWriter output is read
 * through Recorder, a TrackFile that keeps the points, pause times and laps it is told of, and
 * checked against TrackFile's summary and counts. Hand-written .trk text covers reading and header
 * edits, and failed writes use a blocked temp file and /dev/full. GPX goes through GpxSink and
 * GpxPoints, and FIT through TrackWriter and ImportTask. at builds each Location, and write puts
 * literal text in a temporary file.
 */
package track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackRoundTripTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A base time in milliseconds since the epoch; points are placed at whole-second offsets from
     * it.
     */
    static final long T0 = 1_700_000_000_000L;

    /**
     * Longitude is always 11.0. Later points pass 0 as the time, and the time read back comes from
     * the writer's first argument, as the check on the fifth point shows.
     */
    static Location at(double lat, double alt, long time) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(11.0);
        l.setAltitude(alt);
        l.setTime(time);
        return l;
    }

    /** Records what a TrackFile reports: points, pause times and laps. */
    static class Recorder extends TrackFile {
        List<Location> points = new ArrayList<>();
        List<Long> pauses = new ArrayList<>();
        /**
         * The last heart rate and power are overwritten on each point, so after reading they hold
         * the final point's values.
         */
        int laps, lastHeartRate, lastPower;
        Recorder(File file) { super(file); }
        @Override public boolean onPointRead(int n, Location location, double distance, double speed, double ascent, int heartRate, int power) {
            points.add(location);
            lastHeartRate = heartRate;
            lastPower = power;
            return true;
        }
        @Override public void onBreak(int pausecount, long time) { pauses.add(time); }
        @Override public void onLap(int lapcount) { laps++; }
    }

    File write(String name, String text) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    @Test
    public void recordingReadsBackWithLapBreaksStatisticsAndSummary() throws Exception {
        File file = folder.newFile("2023-11-14-22-13.trk");
        TrackFileWriter writer = new TrackFileWriter(file);
        writer.writeHeader("Run", "Morning", null);
        // the recorder's calls: time, location, altitude, speed, distance, ascent, heart rate, power
        writer.addPoint(T0, at(48.000, 500, T0), 500, 0, 0, 0, 120, 200);
        // 111 m is about 0.001 degrees of latitude, so the written distances match the positions.
        writer.addPoint(T0 + 10000, at(48.001, 505, 0), 505, 0, 111, 5, 130, 210);
        writer.addLap();
        writer.addPoint(T0 + 20000, at(48.002, 510, 0), 510, 0, 222, 10, 140, 220);
        writer.addPoint(T0 + 50000, at(48.002, 510, 0), 510, 0, 222, 10, 140, 220);    // standing
        writer.addBreak(T0 + 60000, at(48.002, 510, 0), 510, 0, 222, 10, 140, 220);
        writer.addPoint(T0 + 70000, at(48.003, 508, 0), 508, 0, 333, 10, 150, 230);
        // close counts six writes, the five points and the break, while reading yields five points
        // and reports the break as a pause.
        assertEquals(6, writer.close());

        Recorder track = new Recorder(file);
        track.read();
        assertEquals(5, track.points.size());
        assertEquals(1, track.laps);
        // Pauses fall at the standing point and at the break. The run spans 70 s, of which 30 s
        // are breaks, leaving the 40 s of moving time that the summary also shows.
        assertEquals(List.of(T0 + 50000, T0 + 60000), track.pauses);
        assertEquals(48.003, track.points.get(4).getLatitude(), 1e-6);
        assertEquals(T0 + 70000, track.points.get(4).getTime());
        assertEquals(150, track.lastHeartRate);
        assertEquals(230, track.lastPower);
        // Distance and ascent are the last cumulative values written, 333 and 10.
        assertEquals(333.0, track.getDistance(), 1e-6);
        assertEquals(10.0, track.getAscent(), 1e-6);
        assertEquals(40, track.getMovingTime());

        String summary = new TrackFile(file).summarize();
        // After summarize, the description read from the file equals the returned summary.
        assertEquals(summary, new TrackFile(file).getDescription());
        assertTrue(summary, summary.contains("points=5;time=40;breaks=30;dist=333.0;ascent=10.0;"));
        assertEquals(5, new TrackFile(file).countPoints());
    }

    @Test
    public void secondSegmentReadsBackFromItsOwnStart() throws Exception {
        File file = folder.newFile("course.trk");
        TrackFileWriter writer = new TrackFileWriter(file);
        writer.writeHeader("Loop", null, null);
        writer.addPoint(T0, at(48.000, 500, T0), 500, 0, 0, 0, 0, 0);
        // A second header in the same file starts a new segment, and its point is expected back at
        // its own latitude and time.
        writer.writeHeader("Loop", null, null);
        writer.addPoint(T0 + 10000, at(48.001, 505, 0), 505, 0, 0, 0, 0, 0);
        writer.close();
        Recorder track = new Recorder(file);
        track.read();
        assertEquals(48.001, track.points.get(1).getLatitude(), 1e-6);
        assertEquals(T0 + 10000, track.points.get(1).getTime());
    }

    @Test
    public void negativeTimeStepAndMissingScaleLineReadRight() throws Exception {
        // a.trk only has to read without throwing. b.trk has no line starting with X, so default
        // scales apply. The P line gives time 100 s, coordinates in millionths of a degree,
        // altitude 5000 in tenths and speed 300. The D line adds -1, +10, +20, +0, +0, giving
        // 99000 ms, 11.00001, 48.00002, 500.0 m and speed 300 / 10 = 30.0.
        new Recorder(write("a.trk", "X1000000 100 10\nP100 11000000 48000000 5000 300\n")).read();
        Recorder track = new Recorder(write("b.trk", "P100 11000000 48000000 5000 300\nD-1+10+20+0+0\n"));
        track.read();
        Location second = track.points.get(1);
        assertEquals(99000, second.getTime());
        assertEquals(11.00001, second.getLongitude(), 1e-9);
        assertEquals(48.00002, second.getLatitude(), 1e-9);
        assertEquals(500.0, second.getAltitude(), 1e-9);
        assertEquals(30.0, second.getSpeed(), 1e-6);    // default speed scale 10
    }

    @Test
    public void editedHeadersReadBack() throws Exception {
        File file = write("2023-11-14-22-13.trk", "TRun\n\nIold\nP100 11000000 48000000 5000 300\n");    // an empty line too
        TrackFile track = new TrackFile(file);
        // writeLabel sets source, label and description, keeping the @ and : inside them.
        // updateName then replaces only the source, and the one point still counts.
        track.writeLabel("Run@Bike", "Lunch:easy", "dist=1.0;");
        assertEquals("Run@Bike", track.getSource());
        assertEquals("Lunch:easy", track.getLabel());
        assertEquals("dist=1.0;", track.getDescription());
        track.updateName("Hike");
        assertEquals("Hike", track.getSource());
        assertEquals("Lunch:easy", track.getLabel());
        assertEquals(1, track.countPoints());
    }

    @Test
    public void failedWritesKeepTheTrackAndCountNoPoints() throws Exception {
        File file = write("2023-11-14-22-13.trk", "TRun\nP100 11000000 48000000 5000 300\n");
        // A folder named t.trk stands in the temp copy's way, so summarize must leave the track as
        // it was, and it still counts one point.
        folder.newFolder("t.trk");    // the temp copy cannot be created
        new TrackFile(file).summarize();
        assertEquals(1, new TrackFile(file).countPoints());
        File full = new File("/dev/full");    // every write fails as on a full disk
        // Writes to /dev/full fail, so rewriteFile reports false and the writer's close counts no
        // points.
        assertFalse(new TrackFile(file).rewriteFile(full, "Run", null, null));
        TrackFileWriter writer = new TrackFileWriter(full);
        writer.writeHeader("Run", null, null);
        writer.addPoint(T0, at(48.0, 500, T0), 500, 0, 0, 0, 0, 0);
        assertEquals(0, writer.close());
    }

    /** Reads a GPX file and keeps each point with its heart rate and power. */
    static class GpxPoints extends GpxReader {
        List<Location> points = new ArrayList<>();
        /**
         * Heart rate and power alternate, two entries per point.
         */
        List<Integer> values = new ArrayList<>();
        GpxPoints(File file) { super(file); }
        @Override public boolean acceptPoint(int lineNr, Location loc, int heartRate, int power) {
            points.add(loc);
            values.add(heartRate);
            values.add(power);
            return true;
        }
    }

    @Test
    public void gpxImportReadsUtcAndFractionalTimesHeartRateAndPower() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is moved to one an hour off UTC and restored in finally, so times read
        // as local time would miss the expected instants. The .000 fraction reads as the whole
        // second, 1000 ms after the first point.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            GpxPoints gpx = new GpxPoints(write("a.gpx", "<?xml version=\"1.0\"?>\n"
                    + "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"><wpt lat=\"48.1\" lon=\"11.5\"><ele>519</ele></wpt>"
                    + "<trk><trkseg>\n"
                    + "<trkpt lat=\"48.1\" lon=\"11.5\"><ele>520</ele><time>2016-01-08T10:39:27Z</time>"
                    + "<extensions><hrate>141</hrate><power>250</power></extensions></trkpt>\n"
                    + "<trkpt lat=\"48.2\" lon=\"11.6\"><time>2016-01-08T10:39:28.000Z</time>"
                    + "<extensions><hrate>142</hrate><power>260</power></extensions></trkpt>\n"
                    + "</trkseg></trk></gpx>\n"));
            gpx.readTrack();
            // The wpt element is not a track point, so only the two trkpt elements count.
            assertEquals(2, gpx.points.size());
            assertEquals(1452249567000L, gpx.points.get(0).getTime());
            assertEquals(1452249568000L, gpx.points.get(1).getTime());
            assertEquals(520.0, gpx.points.get(0).getAltitude(), 1e-9);
            assertEquals(List.of(141, 250, 142, 260), gpx.values);
        }
        finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void gpxExportWritesGpxThatReadsBack() throws Exception {
        File file = folder.newFile("out.gpx");
        GpxSink sink = new GpxSink(file);
        sink.writeHeader("2023-11-14-22-13");
        sink.addLap();
        sink.addPoint(at(48.0, 500, T0), 120, 200);
        sink.addLap();
        sink.addPoint(at(48.001, 505, T0 + 1000), 121, 201);
        // close returns 2, the number of points; the laps add none.
        assertEquals(2, sink.close());

        GpxPoints gpx = new GpxPoints(file);
        gpx.readTrack();
        assertEquals(2, gpx.points.size());
        assertEquals(T0 + 1000, gpx.points.get(1).getTime());
        assertEquals(48.001, gpx.points.get(1).getLatitude(), 1e-9);
        assertEquals(List.of(120, 200, 121, 201), gpx.values);
    }

    @Test
    public void fitExportImportsBackWithRecordsAndLaps() throws Exception {
        File file = folder.newFile("out.fit");
        TrackWriter writer = new TrackWriter(file);
        writer.startTrack("2023-11-14-22-13");
        writer.addPoint(at(48.0, 500, T0), 0, 120, 200);
        writer.addLap();
        writer.addPoint(at(48.001, 505, T0 + 1000), 111, 121, 201);
        writer.close();

        List<Location> points = new ArrayList<>();
        List<Integer> values = new ArrayList<>();
        String[] start = new String[1];
        int[] laps = new int[1];
        ImportTask task = new ImportTask(file.getPath()) {
            @Override public void onStart(int sport, String time) { start[0] = time; }
            @Override public void onLap(int count) { laps[0]++; }
            @Override public void onRecord(int processed, Location location, double speed, int heartRate, int power) {
                points.add(location);
                values.add(heartRate);
                values.add(power);
            }
            @Override public void onFinish() { }
        };
        // run is called directly, so the import happens on the test thread and every callback has
        // fired when it returns.
        task.run();
        assertEquals(null, task.error());
        assertEquals(10, start[0].substring(0, 10).length());
        assertEquals(2, points.size());
        assertEquals(1, laps[0]);
        assertEquals(T0 + 1000, points.get(1).getTime());
        assertEquals(48.001, points.get(1).getLatitude(), 1e-6);
        // Altitude is checked to within 0.2 m and latitude to 1e-6, looser than for the text
        // formats, so values rounded in the FIT round trip still pass.
        assertEquals(505.0, points.get(1).getAltitude(), 0.2);
        assertEquals(List.of(120, 200, 121, 201), values);
    }
}
