/*
 * Reads a GPX file with a SAX parse. Each trkpt becomes an android Location, which is handed to
 * acceptPoint (a hook subclasses override) together with the heart rate and power last read.
 * startElement creates the point from its lat and lon attributes, characters collects element
 * text, and endElement applies that text to the current point and then clears it. Per-track state
 * is cleared at each trk start, and onTrackEnd runs at each trk end. getStartTime and readTrack
 * run the same parse; getStartTime sets firstPointOnly so the parse stops after one point. In
 * both, an exception ends the parse and is only logged.
 */
package track;

import android.location.Location;

import java.io.File;
import java.io.FileInputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.helpers.DefaultHandler;

public class GpxReader extends DefaultHandler {
    File file;
    /**
     * Element text since the last end tag; characters appends to it and endElement clears it, so
     * whitespace between tags lands here too and the parsers trim it.
     */
    private String text;
    /**
     * Number of trk end tags seen; readTrack uses 0 to call onTrackEnd for points not closed by
     * one.
     */
    private int trackIndex;
    private boolean firstPointOnly = false;
    private SimpleDateFormat timeFormat;
    /**
     * Point being built from trkpt start to end; ele, speed and time apply to it.
     */
    private Location currentLocation;
    /**
     * Last finished point of the current track, used for the distance to the next one.
     */
    private Location previousLocation;
    /**
     * First point of the current track; getStartTime reads its time.
     */
    private Location firstLocation;
    private int pointCount;
    private int segmentCount;
    private double totalDistance;
    /**
     * Set by hrate and power end tags and not cleared per point, so acceptPoint gets the values
     * last read.
     */
    private int heartRate;
    private int power;
    private Locator locator;

    public GpxReader(File file) {
        this.file = file;
        text = "";
        // The quoted Z only matches the letter, so setTimeZone supplies UTC.
        timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        currentLocation = null;
        previousLocation = null;
        pointCount = 0;
    }

    /**
     * Parses only up to the first track point. With firstPointOnly set, endElement throws after that
     * point, which stops the parse, and the catch below receives the exception. If no point was
     * read, time 0 is formatted.
     */
    public String getStartTime() {
        // No zone is set, so the result is in the default zone; a first point at 10:39 UTC ends in
        // 11-39 in a zone one hour ahead of UTC.
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
        log("gpx_start_time: " + file.toString());

        firstPointOnly = true;
        try (FileInputStream inputStream = new FileInputStream(file)) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);    // endElement matches local names
            try {
                // Turns off external entities; a parser that rejects these features throws, which
                // is ignored so the parse still runs.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (Exception ignored) {
            }
            SAXParser parser = factory.newSAXParser();
            parser.parse(inputStream, this);
        }
        catch (Exception e) {
            log("Exception " + e.toString());
        }
        long startTime = firstLocation != null ? firstLocation.getTime() : 0;

        return (outputFormat.format(new Date(startTime)));
    }

    /**
     * Hook for subclasses, given the line the parser reports for the closing trkpt; returning
     * false ends the parse after that point.
     */
    public boolean acceptPoint(int lineNr, Location loc, int heartRate, int power) {
        return (true);    // default - reject nothing
    }

    public void onTrackEnd() {
    }

    public int getPointCount() {
        return (pointCount);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // The parser may split one element's text over several calls, so the pieces are joined.
        String fragment = new String(ch, start, length);
        text += fragment;
    }

    /**
     * Full pass with firstPointOnly false, so the parse stops early only when acceptPoint returns false
     * or the file is malformed.
     */
    public void readTrack() {
        log("gpx_read: " + file.toString());
        firstPointOnly = false;
        try (FileInputStream inputStream = new FileInputStream(file)) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);    // endElement matches local names
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (Exception ignored) {
            }
            SAXParser parser = factory.newSAXParser();
            parser.parse(inputStream, this);
        }
        catch (Exception e) {
            log("Exception " + e.toString());
        }

        // Points were read but no trk end tag came, for example because acceptPoint stopped the
        // parse in the first track, so the track end is reported here.
        if (pointCount > 0 && trackIndex == 0) {
            trackIndex++;
            onTrackEnd();
        }
    }

    @Override
    public void endElement(String uri, String local, String name) throws StopParsingException {
        if (local.equals("trkpt")) {
            // Counted before acceptPoint, so a rejected point is included in getPointCount.
            pointCount++;
            if (firstLocation == null) {
                firstLocation = currentLocation;
            }
            if (previousLocation != null) {
                // Metres to the previous point; startElement clears previousLocation at each trk,
                // so no distance spans two tracks.
                double diff = currentLocation.distanceTo(previousLocation);
                totalDistance += diff;
            }
            boolean accept = acceptPoint(locator.getLineNumber(), currentLocation, heartRate, power);
            previousLocation = currentLocation;
            if (firstPointOnly || !accept) {
                throw new StopParsingException(this);    // abort reading
            }
        }
        else if (local.equals("ele")) {
            double elevation = 0;
            // Empty or non-numeric text gives 0, as it does for speed, hrate and power.
            try { elevation = Double.parseDouble(text.trim());  } catch (java.lang.NumberFormatException e) { }
            if (currentLocation != null) {
                currentLocation.setAltitude(elevation);
            }
        }
        else if (local.equals("speed")) {
            float speed = 0;
            try { speed = Float.parseFloat(text.trim()); } catch (java.lang.NumberFormatException e) { }
            if (currentLocation != null) {
                currentLocation.setSpeed(speed);
            }
        }
        else if (local.equals("hrate")) {
            heartRate = 0;
            try { heartRate = Integer.parseInt(text.trim()); } catch (java.lang.NumberFormatException e) { }
        }
        else if (local.equals("power")) {
            power = 0;
            try { power = Integer.parseInt(text.trim()); } catch (java.lang.NumberFormatException e) { }
        }
        else if (local.equals("time") ) {
            if (currentLocation != null) {
                //2016-01-08T10:39:27Z
                long time = 0;
                try {
                    ParsePosition pos = new ParsePosition(0);
                    // Fractional seconds are cut first, so T10:39:27.500Z parses as T10:39:27Z;
                    // with a ParsePosition a failed parse returns null rather than throwing.
                    Date date = timeFormat.parse(text.trim().replaceFirst("\\.\\d+Z$", "Z"), pos);
                    if (date != null) {
                        time = date.getTime();
                    }
                }
                catch (java.lang.IllegalArgumentException e) {
                }
                // Set even when parsing failed, so such a point gets time 0.
                currentLocation.setTime(time);
            }
        }
        else if (local.equals("name") ) {
            String sname = text;
            sname = sname.trim();
        }
        else if (local.equals("desc") ) {
        }
        else if (local.equals("trkseg") ) { // track segment
        }
        else if (local.equals("trk") ) {
            trackIndex++;
            onTrackEnd();
        }

        // Cleared after every end tag so the next element's text starts empty.
        text = "";
    }

    @Override
    public void setDocumentLocator(Locator l) {
        locator = l;
    }

    @Override
    public void startElement(String uri, String local, String name, Attributes attrs) {
        // Per-track totals and points restart with each trk.
        if (local.equals("trk")) {
            totalDistance = 0;
            segmentCount = 0;
            pointCount = 0;
            firstLocation = null;
            previousLocation = null;
            currentLocation = null;
        }
        else if (local.equals("trkpt")) {
            String lats = attrs.getValue("lat");
            String lons = attrs.getValue("lon");
            // A missing or non-numeric lat or lon throws here, ending the parse through the
            // caller's catch.
            double lat = Double.parseDouble(lats);
            double lon = Double.parseDouble(lons);
            currentLocation = new Location("gps");
            currentLocation.setLongitude(lon);
            currentLocation.setLatitude(lat);
        }
        else if (local.equals("trkseg") ) { // track segment
            segmentCount++;
        }
    }

    public void log(String s) { } 
}
