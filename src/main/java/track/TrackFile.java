package track;

import android.location.Location;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Locale;

/**
 * Reads and rewrites the line-based track format that TrackFileWriter writes. The first character of
 * each line gives its kind, and subclasses receive the data through the on... callbacks.
 */
public class TrackFile {
    File file;
    String trackName;
    /**
     * Cumulative distance and ascent of the last point read, taken as stored in the file rather
     * than summed here.
     */
    double distance;
    double ascent;
    /**
     * First point of the current segment; endLocation and lastLocation both hold the latest point.
     */
    Location startLocation;
    Location endLocation;
    Location lastLocation;
    /**
     * Raised for each pause found between equal positions and for each onBreak call, which
     * receives the value before the increment.
     */
    int breakCount;
    int lapCount;
    int pointCount;
    int segmentIndex;
    long startTime;    // first point's time, when only value read
    long pauseTime;    // paused time
    int charsRead;    // number of chars read
    float heartRateSum, powerSum;
    int maxHeartRate, maxPower;
    double maxSpeed;    // in m/s

    /**
     * Running values of the last point in file units, in the order time lon lat alt spd dst asc
     * hrt pwr. D and B lines add to them, P lines overwrite the numbers they give, and T lines
     * zero them.
     */
    int values[];
    /**
     * Set false once onSegment or onPointRead returns false; nothing in this class sets it back,
     * so a later read on the same object reads no lines.
     */
    boolean hasMore;
    BufferedReader reader;

    /**
     * Scales set by an X line apply to this file until another X line changes them.
     */
    int coordScale = 1000000;
    /**
     * Defaults until an X line: speed, distance, altitude and ascent all in tenths.
     */
    int altScale = 10;
    int speedScale = 10;

    public TrackFile(File file) {
        startTime = 0;
        hasMore = true;
        this.file = file;
        charsRead = pointCount = segmentIndex = lapCount = breakCount = 0;
        heartRateSum = 0;
        maxHeartRate = 0;
        powerSum = 0;
        maxPower = 0;
        maxSpeed = 0;
        lastLocation = endLocation = null;
        reader = null;
        values = new int[9];
    }

    private String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    /**
     * Parses up to nine numbers of a P, D or B line. The line "D1+12-3" adds 1, 12 and -3 to
     * values[0..2], while "P100 -200" sets them to 100 and -200. Numbers missing from the line
     * leave their values unchanged.
     */
    private void parseValues(String line) {
        char str[] = line.toCharArray();
        int i = 0;
        int j = 0;
        char kind = str[0];
        boolean absTime = true;
        int absTimeValue = 0;
        while (i < str.length && j < values.length) {
            // the char at i is the kind letter, a sign or a blank
            int sign = 1;
            if (str[i] == '-') {
                sign = -1;
            }
            int next = i + 1;
            if (i == 0 && next < str.length && str[next] == '-') {    // negative first value
                sign = -1;
                next++;
            }
            int value = 0;
            while (next < str.length) {
                int ch = str[next];
                if (ch == ' ') {
                    // A blank followed by '-' is stepped over so the next pass reads that '-' as
                    // the sign.
                    if (str[next + 1] == '-') {
                        next++;
                    }
                    break;
                }
                else if (ch != '+' && ch != '-') {
                    // Only digits build the magnitude; the sign was taken from the char at i.
                    value = value * 10 + (ch - '0');
                    next++;
                }
                else {
                    break;
                }
            }
            if (j == 0) {
                absTimeValue = value;
            }
            if (kind == 'P')    {    // value is absolute?
                values[j] = sign * value;
            }
            else {
                values[j] += sign * value;
            }

            // value is the unsigned magnitude, so any nonzero number after the first counts.
            if (j > 0 && value > 0) {    // if other than 1st value > 0 -> not start time
                absTime = false;
            }
            j++;
            i = next;
        }
        // startTime is nonzero only for lines where every number after the first is zero. read()
        // then reports such points through onBreak.
        if (absTime) {        // store seconds to msec
            startTime = values[0] * 1000L;
        }
        else {
            startTime = 0;
        }
    }

    /**
     * Returns null at end of file, on a read error or when open failed, and every caller treats
     * null as the end.
     */
    private String readLine() {
        String line = "";
        if (reader != null) {
            try {
                line = reader.readLine();
            }
            catch (java.io.IOException e) { line = null; }
        }
        else {
            line = null;
        }
        if (line != null) {
            // The +1 counts the line break dropped by readLine as one character.
            charsRead += line.length() + 1;
        }
        return (line);
    }

    // add summary entries to a track file
    public String saveSummary(String source, String label, int start, int end, int movingtime, int pauses,
                              int points, int laps, double dist, double ascent, double maxSpeed,
                              int avgHeartRate, int maxHeartRate, int avgPower, int maxPower, String misc) {
        File temp = new File(file.getParent(), "t.trk");

        String def = "";
        def += format("start=%d;", start);
        def += format("end=%d;", end);
        def += format("laps=%d;", laps);
        def += format("points=%d;", points);
        def += format("time=%d;", movingtime);
        def += format("breaks=%d;", pauses);
        def += format("dist=%.1f;", dist);
        def += format("ascent=%.1f;", ascent);
        def += format("maxspeed=%.1f;", maxSpeed);
        def += format("avghrate=%d;", avgHeartRate);
        def += format("maxhrate=%d;", maxHeartRate);
        def += format("avgpower=%d;", avgPower);
        def += format("maxpower=%d;", maxPower);

        if (misc != null) {
            def += format("misc=%s;", misc);
        }

        // source and label go out as @ and ! lines; null keeps the existing ones.
        if (!replaceFromCopy(temp, source, label, def)) {
            return (null);
        }
        return (def);
    }

    public String addInfoLine(String source, String label, int start, int end, int movingtime, int pauses, int points, int laps, double dist, double ascent, double maxSpeed, int avgHeartRate, int maxHeartRate, int avgPower, int maxPower, String misc) { return saveSummary(source, label, start, end, movingtime, pauses, points, laps, dist, ascent, maxSpeed, avgHeartRate, maxHeartRate, avgPower, maxPower, misc); }

    public void writeLabel(String source, String label, String description) { updateHeaders(source, label, description); }

    public void updateHeaders(String source, String label, String description) {
        File temp = new File(file.getParent(), "t.trk");
        replaceFromCopy(temp, source, label, description);
    }

    public void updateName(String name) {
        File temp = new File(file.getParent(), "t.trk");
        replaceFromCopy(temp, name, null, null);
    }

    // The track is replaced only by a complete copy; otherwise it stays as it was and the copy goes.
    private boolean replaceFromCopy(File temp, String name, String label, String description) {
        if (!rewriteFile(temp, name, label, description)) {
            temp.delete();
            return false;
        }
        file.delete();
        temp.renameTo(file);
        return true;
    }

    /**
     * Returns at once when no reader is open, so it may follow any open or failed open.
     */
    void closeReader() {
        if (reader == null) {
            return;
        }
        try {
            reader.close();
        }
        catch (java.io.IOException e) {
            onError(file.getName(), e.toString());
        }
        reader = null;
    }

    public boolean rewriteFile(File dest, String name, String label, String description) {
        open();

        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(dest));
        }
        catch (java.io.IOException e) {
            e.printStackTrace();
        }
        if (writer == null) {
            closeReader();
            return false;
        }
        // The file's first line always stays first.
        String line = readLine();
        if (line == null) {
            try {
                writer.close();
            }
            catch (java.io.IOException e) {
            }
            closeReader();
            return false;
        }
        // A failed write, e.g. on a full disk, makes the copy incomplete.
        boolean written = true;

        try {
            writer.write(line);
            writer.newLine();
            if (name != null) {
                writer.write("@" + name);
                writer.newLine();
            }
            if (label != null) {
                writer.write("!" + label);
                writer.newLine();
            }
            if (description != null) {
                writer.write("I" + description);
                writer.newLine();
            }
        }
        catch (java.io.IOException e) {
            written = false;
        }

        for (; ; ) {
            line = readLine();
            if (line == null) break;
            // Old lines are dropped only for the kinds being replaced, so each given kind appears
            // exactly once.
            if (description != null && line.length() > 0 && line.charAt(0) == 'I') {
                continue;
            }
            if (name != null && line.length() > 0 && line.charAt(0) == '@') {
                continue;
            }
            if (label != null && line.length() > 0 && line.charAt(0) == '!') {
                continue;
            }
            try {
                writer.write(line);
                writer.newLine();
            }
            catch (java.io.IOException e) {
                written = false;
            }
        }
        try {
            writer.close();
        }
        catch (java.io.IOException e) {
            written = false;
        }

        closeReader();
        return written;
    }

    public String summarize() {
        read();
        // Null when the last segment read has no point, because each T line clears startLocation.
        if (startLocation == null) {
            return null;
        }
        // Times become whole seconds; a start at 1000 s, a last point at 1600 s and 120000 ms
        // paused give a moving time of 480 s.
        int start = (int) (startLocation.getTime() / 1000);
        int end = (int) (endLocation.getTime() / 1000);
        int movingtime = getMovingTime();
        int pausedSeconds = (int) (pauseTime / 1000);
        // pointCount is at least 1 here. Averages round by adding 0.5 before truncating, so a
        // heart rate sum of 1501 over 10 points gives 150. Distance, ascent and maximum speed
        // cover the last segment, while the counts, maxima of heart rate and power, and averages
        // cover the file.
        return (saveSummary(null, null, start, end, movingtime, pausedSeconds, pointCount, lapCount, distance,
                ascent, maxSpeed, (int) (0.5 + heartRateSum / pointCount), maxHeartRate, (int) (0.5 + powerSum / pointCount), maxPower, null));
    }

    public Location getStartLocation() {
        return (startLocation);
    }

    public double getAscent() {
        return (ascent);
    }

    public double getDistance() {
        return (distance);
    }

    public int getMovingTime() {
        int totalTime = 0;
        // With no point read, pauseTime is also 0, so the result is 0.
        if (startLocation != null && lastLocation != null) {
            totalTime = (int) ((lastLocation.getTime() - startLocation.getTime()) / 1000);
        }
        return (totalTime - (int) (pauseTime / 1000));
    }

    public int getCharsRead() {
        return (charsRead);
    }

    public int countPoints() {
        open();
        int points = 0;
        while (true) {
            String line = readLine();
            if (line == null) {
                break;
            }
            if (line.length() == 0) {
                continue;
            }
            char kind = line.charAt(0);
            // Counts P and D lines only; B lines are not points here.
            if (kind == 'P' || kind == 'D') {
                points++;
            }
        }
        closeReader();
        return (points);
    }

    void open() {
        if (reader != null) {
            closeReader();
        }
        // On failure reader stays null, so readLine reports the end at once and the caller sees an
        // empty file.
        try {
            reader = new BufferedReader(new FileReader(file));
        }
        catch (java.io.IOException e) {
            onError(file.getName(), e.toString());
        }
    }

    public void read() {
        char ch = 0;

        open();
        while (hasMore) {
            String line = readLine();
            if (line == null) {
                break;
            }
            if (line.length() == 0) {
                continue;
            }
            ch = line.charAt(0);
            switch (ch) {
                case 'T':    // new segment / track

                    // The name runs from after T up to '#', which separates the label
                    // TrackFileWriter appends; "TRide#Morning comm" gives "Ride".
                    int nameEnd = line.indexOf("#");
                    if (nameEnd == -1) {
                        nameEnd = line.length();
                    }
                    trackName = line.substring(1, nameEnd).trim();
                    // Zeroing values keeps the new segment's deltas from building on the old
                    // segment's last point.
                    for (int i = 0; i < values.length; i++) {
                        values[i] = 0;
                    }
                    // reset distance, ascent, pauses and speed
                    distance = 0;
                    ascent = 0;
                    pauseTime = 0;
                    maxSpeed = 0;
                    startLocation = endLocation = lastLocation = null;
                    // onSegment is called before segmentIndex rises, so the first segment is 0.
                    hasMore = onSegment(segmentIndex, trackName);
                    segmentIndex++;

                    break;
                case 'P':
                case 'D':
                    parseValues(line);
                    // Times are stored in whole seconds.
                    long time = values[0] * 1000L;
                    double longitude = values[1] / ((double) coordScale);
                    double latitude  = values[2] / ((double) coordScale);
                    double altitude  = values[3] / ((double) altScale);
                    double ascent    = values[6] / ((double) altScale);
                    double speed     = values[4] / ((double) speedScale);
                    double distance  = values[5] / ((double) speedScale);
                    int heartRate = values[7];
                    int power = values[8];

                    // An unchanged position and altitude more than 10 s after the previous point
                    // counts as a pause; two equal points 30 s apart add 30000 ms to pauseTime.
                    if (lastLocation != null && longitude == lastLocation.getLongitude()
                            && latitude == lastLocation.getLatitude() && altitude == lastLocation.getAltitude()) {
                        long diff = time - lastLocation.getTime();
                        if (diff > 10000) {
                            breakCount++;
                            pauseTime += diff;
                        }
                    }

                    // The file holds cumulative distance and ascent, so the last point's values
                    // are the segment totals.
                    this.distance = distance;

                    this.ascent = ascent;
                    lastLocation = new Location("trk");
                    lastLocation.setTime(time);
                    lastLocation.setLatitude(latitude);
                    lastLocation.setLongitude(longitude);
                    lastLocation.setAltitude(altitude);
                    // The format carries no accuracy, so a fixed value is set.
                    lastLocation.setAccuracy(5.0f);    // estimate
                    lastLocation.setSpeed((float) speed);
                    if (startLocation == null) {
                        startLocation = lastLocation;
                    }
                    if (speed > maxSpeed) {
                        maxSpeed = speed;
                    }
                    if (heartRate > maxHeartRate) {
                        maxHeartRate = heartRate;
                    }
                    heartRateSum += heartRate;
                    if (power > maxPower) {
                        maxPower = power;
                    }
                    powerSum += power;

                    endLocation = lastLocation;
                    // The index is passed before pointCount rises, so the first point is 0;
                    // returning false ends the loop after this point.
                    hasMore = onPointRead(pointCount, lastLocation, distance, speed, ascent, heartRate, power);
                    pointCount++;
                    // A line whose numbers after the time are all zero also reports a break at
                    // that absolute time in ms.
                    if (startTime > 0) {
                        onBreak(breakCount++, startTime);
                    }
                    break;
                case 'B':
                    // B lines are parsed as deltas like D lines, so they move values on, but no
                    // point is created; only the time reaches onBreak.
                    parseValues(line);
                    time = values[0] * 1000L;    // pause time -> ms
                    onBreak(breakCount++, time);
                    break;
                case 'I':
                case 'L':
                    switch (ch) {
                        case 'I':    // info
                            break;
                        case 'L':
                            onLap(lapCount++);
                            break;
                    }
                    break;
                case '!':
                    String label = line.substring(1);
                    break;
                case 'X':         // coordinate scaling
                    // TrackFileWriter writes "X1000000 100 10", which sets coordinates in millionths,
                    // speedScale to 100 and altScale to 10.
                    String nums[] = line.substring(1).trim().split(" ");    // format is X coord speed alt
                    // Numbers missing from the X line keep the earlier scales.
                    if (nums.length > 0) {
                        coordScale = Integer.parseInt( nums[0] );
                    }
                    if (nums.length > 1) {
                        speedScale = Integer.parseInt( nums[1] );
                    }
                    if (nums.length > 2) {
                        altScale = Integer.parseInt( nums[2] );
                    }
                    break;
            }
        }
        // onEnd runs also when a callback stopped the loop.
        onEnd();
        closeReader();
    }

    // return first label in file
    public String getLabel() {
        open();
        String label = null;
        while (true) {
            String line = readLine();
            if (line == null) {
                label = null;
                break;
            }
            if (line.length() == 0) {
                continue;
            }
            char ch = line.charAt(0);
            if (ch == '!') {
                label = line.substring(1).trim();
                break;
            }
        }
        closeReader();
        return (label);
    }

    public String getDescription() {
        open();
        String info = null;
        while (true) {
            String line = readLine();
            if (line == null) {
                info = null;
                break;
            }
            if (line.length() == 0) {
                continue;
            }
            char ch = line.charAt(0);
            if (ch == 'I') {
                info = line.substring(1).trim();
                break;
            }
        }
        closeReader();
        return (info);
    }

    // return first source name in file
    public String getSource() {
        open();
        String source = null;
        while (true) {
            String line = readLine();
            if (line == null) {
                source = null;
                break;
            }
            if (line.length() == 0) {
                continue;
            }
            char ch = line.charAt(0);
            if (ch == '@') {
                source = line.substring(1).trim();
                break;
            }
        }
        closeReader();
        return (source);
    }

    /**
     * Default callbacks do nothing and let reading go on; subclasses override them to receive the
     * data.
     */
    public void onBreak(int breakIndex, long time) {
    }

    public void onLap(int lapcount) {
    }

    public boolean onSegment(int segmentIndex, String segmentName) {
        return true;
    }

    public boolean onPointRead(int pointCount, Location location, double distance, double speed, double ascent, int heartRate, int power) {
        return true;
    }

    public void onEnd() {}

    public void onError(String name, String error) {}
}
