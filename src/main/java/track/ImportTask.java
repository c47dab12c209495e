package track;

import android.location.Location;

import com.garmin.fit.Decode;
import com.garmin.fit.FitRuntimeException;
import com.garmin.fit.Mesg;
import com.garmin.fit.MesgNum;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads a FIT activity file through the FIT SDK and hands its records and laps, in file order, to
 * the subclass. onStart gets the sport and the first record's time as "yyyy-MM-dd-HH-mm".
 */
public abstract class ImportTask {
    private final String path;
    private String error;

    public ImportTask(String path) {
        this.path = path;
    }

    /** Returns null when the file was read, otherwise the reason it was not. */
    public String error() {
        return (error);
    }

    private static double degrees(Integer semicircles) {
        return semicircles == null ? 0.0 : semicircles * (180.0 / (1L << 31));
    }

    private static float value(Float enhanced, Float plain) {
        return enhanced != null ? enhanced : plain != null ? plain : 0.0f;
    }

    public void run() {
        List<Mesg> messages = new ArrayList<>();
        try (InputStream in = new FileInputStream(path)) {
            if (!new Decode().read(in, messages::add)) {
                error = "Cannot read " + path;
            }
        }
        catch (java.io.IOException | FitRuntimeException e) {
            error = e.getMessage();
        }
        if (error != null) {
            return;
        }
        int sport = 0;
        long start = 0;
        for (Mesg mesg : messages) {
            if (mesg.getNum() == MesgNum.SESSION && new SessionMesg(mesg).getSport() != null) {
                sport = new SessionMesg(mesg).getSport().getValue();
            }
            if (mesg.getNum() == MesgNum.RECORD && start == 0 && new RecordMesg(mesg).getTimestamp() != null) {
                start = new RecordMesg(mesg).getTimestamp().getDate().getTime();
            }
        }
        onStart(sport, new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(new Date(start)));

        // A lap message ends its lap, so it is reported when a record follows it: a track file
        // marks only the lap changes, and the last lap of a file is not one.
        int laps = 0;
        int processed = 0;
        boolean lapEnded = false;
        for (Mesg mesg : messages) {
            if (mesg.getNum() == MesgNum.LAP) {
                lapEnded = true;
            }
            else if (mesg.getNum() == MesgNum.RECORD) {
                if (lapEnded) {
                    onLap(laps++);
                    lapEnded = false;
                }
                RecordMesg record = new RecordMesg(mesg);
                Location location = new Location("fit");
                if (record.getTimestamp() != null) {
                    location.setTime(record.getTimestamp().getDate().getTime());
                }
                location.setLatitude(degrees(record.getPositionLat()));
                location.setLongitude(degrees(record.getPositionLong()));
                location.setAltitude(value(record.getEnhancedAltitude(), record.getAltitude()));
                float speed = value(record.getEnhancedSpeed(), record.getSpeed());
                location.setSpeed(speed);
                int heartRate = record.getHeartRate() != null ? record.getHeartRate() : 0;
                int power = record.getPower() != null ? record.getPower() : 0;
                onRecord(++processed, location, speed, heartRate, power);
            }
        }
        onFinish();
    }

    public abstract void onStart(int sport, String time);

    public abstract void onLap(int count);

    public abstract void onRecord(int processed, Location location, double speed, int heartRate, int power);

    public abstract void onFinish();
}
