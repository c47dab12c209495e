package track;

import android.location.Location;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class TrackFileWriter {
    private File file;
    /**
     * Point lines written; header and lap lines are not counted.
     */
    private int count;
    private BufferedWriter writer;
    /**
     * Base for the next delta line; null after construction and after each header.
     */
    private TrackPoint lastPoint;

    public TrackFileWriter(File file) {
        // If the file cannot be opened, writer stays null and every write is skipped, so count
        // stays 0.
        this.file = null;
        this.count = 0;
        this.writer = null;
        this.file = file;
        if (file != null) {
            try {
                writer = new BufferedWriter(new FileWriter(file) );
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean writeLine(String str) {
        if (writer == null) {
            return false;
        }

        try {
            writer.write(str);
            writer.newLine();
            // Flushing puts each line into the file before close is called.
            writer.flush();
        }
        catch (java.io.IOException e) {
            return false;
        }
        return true;
    }

    public void addLocation(long now, Location location, double altitude, double speed, double distance, double ascent, int heartRate, int power) {
        // Kind 1, so after a segment's first point these go out as B lines, which TrackFile.read
        // reports as breaks rather than points.
        addPoint(1, now, location.getLongitude(), location.getLatitude(), altitude,
                location.getAccuracy(), speed, distance, ascent, heartRate, power);
    }

    public void addBreak(long now, Location location, double altitude, double speed, double distance, double ascent, int heartRate, int power) { addLocation(now, location, altitude, speed, distance, ascent, heartRate, power); }

    public void addPoint(long now, Location location, double altitude, double speed, double distance, double ascent, int heartRate, int power) { addSample(now, location, altitude, speed, distance, ascent, heartRate, power); }

    public void addLap() {
        writeLine("L");
    }

    public void addPoint(int kind, long now, double lon, double lat, double alt, double accuracy,
                         double speed, double distance, double ascent, int heartRate, int power) {
        writeTrackPoint(new TrackPoint(kind, now, lon, lat, alt, accuracy, speed, distance, ascent, heartRate, power));
    }

    public void addSample(long now, Location location, double altitude, double speed, double distance, double ascent, int heartRate, int power) {
        if (location == null) {
            // Without a location, coordinates and altitude are written as 0.
            addPoint(0, now, 0, 0, 0, -1, speed, distance, ascent, heartRate, power);
        } else {
            addPoint(0, now, location.getLongitude(), location.getLatitude(), altitude, location.getAccuracy(), speed, distance, ascent, heartRate, power);
        }
    }

    public void writeTrackPoint(TrackPoint point) {
        boolean written;
        // Only the first point is absolute. Every later line depends on all the lines before it,
        // so a point whose line failed is neither counted nor used as the base of the next line.
        if (lastPoint == null) {
            written = writeLine(point.encode());
        }
        else {
            written = writeLine(point.encodeDelta(lastPoint));
        }
        if (written) {
            count++;
            lastPoint = point;
        }
    }

    public void writeHeader(String name, String label, String desc) {
        if (label != null && label.length() > 0) {
            name += "#";
            // Up to 12 label characters follow '#'; label "Morning commute" with name "Ride" gives
            // "Ride#Morning comm".
            name += (label.length() > 12) ? label.substring(0, 12) : label;
        }
        writeLine("T" + name);
        // TrackFile starts each segment from zero, so its first point is written whole.
        lastPoint = null;
        if (desc != null) {
            writeLine("I" + desc);
        }
        writeLine("#prec_loc  prec_dist_high  prec_dist_low");
        // Coordinates in millionths of a degree, speed and distance in hundredths, altitude and
        // ascent in tenths, matching TrackPoint's scaling.
        writeLine("X1000000 100 10");
        writeLine("#time lon lat alt spd dst asc hrt pwr");    // documentation
    }

    public int close() {
        // Returns 0 when the file never opened, otherwise the number of point lines written.
        if (writer == null) {
            return 0;
        }
        try {
            writer.close();
        }
        catch (java.io.IOException e) {
        }
        return (count);
    }

    public File getFile() {
        return (file);
    }

    public int getCount() {
        return (count);
    }
}
