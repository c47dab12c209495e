package track;

import android.location.Location;

import java.util.Locale;

/**
 * One track point held as scaled integers, so it can be written as whole numbers and as
 * differences from the previous point.
 */
public class TrackPoint {
    public int kind;    // 0 -> sample, 1 -> location
    public int time;
    public int longitude;
    public int latitude;
    public int altitude;
    public int accuracy;
    public int speed;
    public int distance;
    public int ascent;
    public int heartRate;
    public int power;

    public TrackPoint(int kind, long time, double lon, double lat, double alt, double accuracy, double speed, double distance, double ascent, int heartRate, int power) {
        init(kind, time, lon, lat, alt, accuracy, speed, distance, ascent, heartRate, power);
    }

    private void init(int kind, long time, double lon, double lat, double alt, double accuracy, double speed, double distance, double ascent, int heartRate, int power) {
        this.kind = kind;
        // Integer division truncates to whole seconds before the floor. Seconds fit an int up to
        // 2147483647.
        this.time = (int) Math.floor(time / 1000 + 0.5);
        // Millionths of a degree, so 2.3522 becomes 2352200. floor(x + 0.5) rounds halves up.
        this.longitude = (int) Math.floor(lon * 1000000 + 0.5);
        this.latitude = (int) Math.floor(lat * 1000000 + 0.5);
        // Altitude, accuracy and ascent are kept in tenths, and speed and distance in hundredths. An
        // altitude of 12.34 m is stored as 123.
        this.altitude = (int) Math.floor(alt * 10 + 0.5);
        this.accuracy = (int) Math.floor(accuracy * 10 + 0.5);
        this.ascent = (int) Math.floor(ascent * 10 + 0.5);
        this.speed = (int) Math.floor(speed * 100 + 0.5); // convertir en cm/s
        this.distance = (int) Math.floor(distance * 100 + 0.5);
        // A negative heart rate or power is stored as 0.
        this.heartRate = (heartRate < 0) ? 0 : heartRate;
        this.power = (power < 0) ? 0 : power;
    }

    private String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    /**
     * Reverses the scaling. Distance, ascent, heart rate and power are not carried over.
     */
    public Location toLocation() {
        Location location = new Location("gps");
        location.setTime(time * 1000L);
        location.setLongitude(longitude / 1E6); // Les coordonnees sont encodees en 1/1000000 de degre
        location.setLatitude(latitude / 1E6);
        location.setAltitude(altitude / 10.0);
        location.setAccuracy(accuracy / 10.0f);
        location.setSpeed(speed / 100.0f); // decoder en m/s
        return location;
    }

    public String encode() {
        String str;
        if (true) { // encodage complet
            // Absolute line: P followed by nine blank-separated values.
            str = format("P%d %d %d %d %d %d %d %d %d", time, longitude, latitude, altitude,
                    speed, distance, ascent, heartRate, power);
        }
        return str;
    }

    public String encodeDelta(TrackPoint last) {
        if (last == null) {
            return encode();
        }
        int deltaTime = time - last.time;
        int diffLongitude = longitude - last.longitude;
        int diffLatitude = latitude - last.latitude;
        int diffAltitude = altitude - last.altitude;
        int diffDistance = distance - last.distance;
        int diffSpeed = speed - last.speed;
        int diffAscent = ascent - last.ascent;
        int diffHeartRate = heartRate - last.heartRate;
        int diffPower = power - last.power;

        // The line starts with D for samples (kind 0) and B otherwise. Time and the first four
        // differences are always written. Distance, ascent, heart rate and power are written only up
        // to the last nonzero one, because the reader keeps omitted values. Example: dt 1, dlon
        // 12, dlat -3, dalt 0, dspeed 5, dhr 2 gives "D1+12-3+0+5+0+0+2".
        return format("%c%d%+d%+d%+d%+d", (kind==0) ? 'D' : 'B', deltaTime, diffLongitude, diffLatitude, diffAltitude, diffSpeed) +
                ((diffPower != 0) ? format("%+d%+d%+d%+d", diffDistance, diffAscent, diffHeartRate, diffPower) :
                        (diffHeartRate != 0) ? format("%+d%+d%+d", diffDistance, diffAscent, diffHeartRate) :
                                (diffAscent != 0) ? format("%+d%+d", diffDistance, diffAscent) :
                                        (diffDistance != 0) ? format("%+d", diffDistance) : "");
    }

    public TrackPoint(int kind, Location loc, double distance, double ascent, int heartRate, int power) {
        init(kind, loc.getTime(), loc.getLongitude(), loc.getLatitude(),
             loc.getAltitude(), loc.getAccuracy(), loc.getSpeed(),
             distance, ascent, heartRate, power);
    }
}
