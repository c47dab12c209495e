/*
 * Encodes location points into a FIT activity file through the FIT SDK's FileEncoder. The
 * constructor opens the encoder and writes the file id. addPoint writes one record per point and
 * updates the start time, lap start, last time and cumulative distance. addLap and close read
 * those fields. startTrack only clears the lap start, so the next point opens a lap. close writes
 * the final lap, one session and one activity, then closes the encoder. If the encoder cannot be
 * created, nothing further is written.
 */
package track;

import android.location.Location;

import com.garmin.fit.ActivityMesg;
import com.garmin.fit.DateTime;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Fit;
import com.garmin.fit.FitRuntimeException;
import com.garmin.fit.LapMesg;
import com.garmin.fit.Manufacturer;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.Sport;

import java.io.File;
import java.util.Date;

/**
 * Writes tracks as a FIT activity file through the FIT SDK: a file id, one record per point, a
 * lap at each lap mark and at the end, then one session and the activity.
 */
public class TrackWriter {
    /**
     * Stays null when the encoder could not be created. addPoint, addLap and close test it and
     * return early.
     */
    private FileEncoder encoder;
    /**
     * startTime is set once, from the first point. lapStart is null between a closed lap and the
     * next point. lastTime is the latest point's time.
     */
    private DateTime startTime, lapStart, lastTime;
    /**
     * distance is the latest cumulative distance passed to addPoint. lapDistance is that value at
     * the lap's first point, so a lap's length is their difference.
     */
    private float distance, lapDistance;
    private int laps;

    public TrackWriter(File file) {
        try {
            encoder = new FileEncoder(file, Fit.ProtocolVersion.V2_0);
        }
        catch (FitRuntimeException e) {
            e.printStackTrace();
            // Returning here leaves encoder null, and the id message is not written.
            return;
        }
        FileIdMesg id = new FileIdMesg();
        id.setType(com.garmin.fit.File.ACTIVITY);
        id.setManufacturer(Manufacturer.DEVELOPMENT);
        id.setTimeCreated(new DateTime(new Date()));
        encoder.write(id);
    }

    /** The next point starts a new lap. */
    public void startTrack(String name) {
        lapStart = null;
    }

    /**
     * Scales degrees so that 180 degrees spans 2^31. The shift is done on a long so it cannot
     * overflow an int. For example, 48 degrees × 2147483648 / 180 = 572662306.13, which rounds to
     * 572662306.
     */
    private static int semicircles(double degrees) {
        return (int) Math.round(degrees * (1L << 31) / 180.0);
    }

    public void addPoint(Location location, double distance, int heartRate, int power) {
        if (encoder == null) {
            return;
        }
        DateTime time = new DateTime(new Date(location.getTime()));
        if (startTime == null) {
            startTime = time;
        }
        // The first point after construction, startTrack or addLap records where the lap begins in
        // time and distance.
        if (lapStart == null) {
            lapStart = time;
            lapDistance = (float) distance;
        }
        RecordMesg record = new RecordMesg();
        record.setTimestamp(time);
        record.setPositionLat(semicircles(location.getLatitude()));
        record.setPositionLong(semicircles(location.getLongitude()));
        record.setAltitude((float) location.getAltitude());
        record.setSpeed(location.getSpeed());
        record.setDistance((float) distance);
        // The SDK takes heart rate as a short, so the int is narrowed here.
        record.setHeartRate((short) heartRate);
        record.setPower(power);
        encoder.write(record);
        lastTime = time;
        this.distance = (float) distance;
    }

    public void addLap() {
        if (encoder == null || lapStart == null) {
            return;
        }
        LapMesg lap = new LapMesg();
        lap.setStartTime(lapStart);
        lap.setTimestamp(lastTime);
        // FIT timestamps count whole seconds, so the lap time is in seconds. For example, 20
        // points 60 s apart give 1140 s. Elapsed and timer time get the same value.
        float seconds = lastTime.getTimestamp() - lapStart.getTimestamp();
        lap.setTotalElapsedTime(seconds);
        lap.setTotalTimerTime(seconds);
        lap.setTotalDistance(distance - lapDistance);
        encoder.write(lap);
        laps++;
        // Clearing the lap start makes a second addLap with no new point return without writing an
        // empty lap.
        lapStart = null;
    }

    public void close() {
        if (encoder == null) {
            return;
        }
        // With no points written, only the file id exists and the encoder is just closed.
        if (lastTime != null) {
            // Closes the open lap first, so laps counts it before the session reads it. If the lap
            // was already closed, addLap writes nothing.
            addLap();
            float seconds = lastTime.getTimestamp() - startTime.getTimestamp();
            SessionMesg session = new SessionMesg();
            session.setStartTime(startTime);
            session.setTimestamp(lastTime);
            session.setSport(Sport.GENERIC);
            session.setTotalElapsedTime(seconds);
            session.setTotalTimerTime(seconds);
            session.setTotalDistance(distance);
            // The session spans the whole track, from startTime to lastTime and over the final
            // cumulative distance.
            session.setNumLaps(laps);
            encoder.write(session);
            ActivityMesg activity = new ActivityMesg();
            activity.setTimestamp(lastTime);
            activity.setTotalTimerTime(seconds);
            activity.setNumSessions(1);
            encoder.write(activity);
        }
        encoder.close();
    }
}
