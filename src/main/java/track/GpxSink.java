package track;

import android.location.Location;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes one track as a GPX file: a trk with one trkseg per lap. Times are written in UTC, and
 * heart rate and power go into the hrate and power elements that GpxReader reads.
 */
public class GpxSink {
    private BufferedWriter writer;
    private int count;
    private boolean inSegment;
    private final SimpleDateFormat timeFormat;

    public GpxSink(File file) {
        timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            writer = new BufferedWriter(new FileWriter(file));
        }
        catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    private void writeLine(String str) {
        if (writer == null) {
            return;
        }
        try {
            writer.write(str);
            writer.newLine();
        }
        catch (java.io.IOException e) {
        }
    }

    public void writeHeader(String name) {
        writeLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        writeLine("<gpx version=\"1.1\" creator=\"track.GpxSink\" xmlns=\"http://www.topografix.com/GPX/1/1\">");
        writeLine("<trk><name>" + name + "</name>");
    }

    /** Ends the current segment, if any, and starts the next one. */
    public void addLap() {
        if (inSegment) {
            writeLine("</trkseg>");
        }
        writeLine("<trkseg>");
        inSegment = true;
    }

    public void addPoint(Location location, int heartRate, int power) {
        count++;
        writeLine(String.format(Locale.US, "<trkpt lat=\"%.6f\" lon=\"%.6f\"><ele>%.1f</ele><time>%s</time>"
                + "<extensions><speed>%.2f</speed><hrate>%d</hrate><power>%d</power></extensions></trkpt>",
                location.getLatitude(), location.getLongitude(), location.getAltitude(),
                timeFormat.format(new Date(location.getTime())), location.getSpeed(), heartRate, power));
    }

    /** Returns the number of points written, or 0 if the file was never opened. */
    public int close() {
        if (writer == null) {
            return 0;
        }
        if (inSegment) {
            writeLine("</trkseg>");
        }
        writeLine("</trk>");
        writeLine("</gpx>");
        try {
            writer.close();
        }
        catch (java.io.IOException e) {
        }
        return (count);
    }
}
