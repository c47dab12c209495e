/*
 * Keeps the recorded track as segments, plus its break points, the course, named waypoint markers,
 * home and the current position, all in geographic coordinates, and paints them onto a canvas
 * through map.toScreen. The track and course lines are cached as screen paths: every synchronized
 * change to the track or course calls reset() to drop them, and the next draw() rebuilds both
 * through recompute(). Changes to shown points that are not in the cached paths call
 * map.postInvalidate() to ask for a redraw.
 */
package overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.location.Location;

import maps.ChartModel;

import java.util.ArrayList;

/**
 * The track overlay of the map: it holds the recorded track with its breaks, the course, the
 * waypoint markers, home and the current position, and draws them through the map's projection.
 */
public class TrackListener {
    private final ChartModel map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // track segments; a break or the end of a track starts a new one
    private final ArrayList<ArrayList<Location>> segments = new ArrayList<>();
    private final ArrayList<Location> breaks = new ArrayList<>();
    private final ArrayList<Location> course = new ArrayList<>();
    private final ArrayList<Location> markers = new ArrayList<>();
    private final ArrayList<String> markerNames = new ArrayList<>();
    /**
     * True means the next track point opens a new segment; it starts true so the first point
     * creates the first segment. For points A, break B, then C, the segments become [A, B] and
     * [C], so no line joins B to C.
     */
    private boolean segmentEnded = true;
    private Location position, home, courseLocation;
    /**
     * Both paths hold screen coordinates from the projection at the time of recompute(), so they
     * follow a change of the map view only after reset(); reset() and recompute() always clear or
     * set the two together.
     */
    private Path trackPath, coursePath;
    private int trackColor = 0xFFFF0000, trackWidth = 5, courseColor = 0xFF0000FF, courseWidth = 5;
    private int positionColor = 0xFF0000FF, markerColor = 0xFF008000, pointSize = 10, imageSize;
    private boolean showTrack = true, showCourse = true;
    private Bitmap markerBitmap, trackPointBitmap;

    public TrackListener(Context context, ChartModel map) {
        this.map = map;
    }

    public void setTrackColor(int color) { trackColor = color; }
    public void setTrackWidth(int width) { trackWidth = width; }
    public void setCourseColor(int color) { courseColor = color; }
    public void setCourseWidth(int width) { courseWidth = width; }
    public void setPointSize(int size) { pointSize = size; }
    public void setPositionColor(int color) { positionColor = color; }
    public void setMarkerColor(int color) { markerColor = color; }
    /** Size of the marker and track point images; 0 draws plain dots instead. */
    public void setImageSize(int size) { imageSize = size; }
    public void setShowTrack(boolean show) { showTrack = show; }
    public void setShowCourse(boolean show) { showCourse = show; }
    public void setMarkerBitmap(Bitmap bitmap) { markerBitmap = bitmap; }
    public void setTrackPointBitmap(Bitmap bitmap) { trackPointBitmap = bitmap; }
    public void setHomeLocation(Location location) { home = location; map.postInvalidate(); }
    /** The point of the course that is being approached. */
    public void setCourseLocation(Location location) { courseLocation = location; map.postInvalidate(); }

    public Location getPosition() { return position; }

    public void setPosition(Location location, boolean center) {
        position = location;
        // The map follows the point only when the caller asks for it and the map's auto-center is
        // on; a null location still clears the position and triggers a redraw.
        if (location != null && center && map.isAutoCenter()) map.setCenter(location.getLatitude(), location.getLongitude());
        map.postInvalidate();
    }

    /** The barometer was calibrated at this position: the map comes back to it. */
    public void recalibrate(Location location) {
        setPosition(location, true);
    }

    public synchronized void addTrackPoint(Location location) {
        // A segment is only ever created here and gets its point on the next line, so every
        // segment holds at least one point, which draw() relies on.
        if (segmentEnded) segments.add(new ArrayList<Location>());
        segmentEnded = false;
        segments.get(segments.size() - 1).add(location);
        reset();
        // while recording, the newest point is the position
        setPosition(location, true);
    }

    public synchronized void addBreakPoint(Location location) {
        addTrackPoint(location);
        // The break point ends its segment as its last point and is also kept separately to be
        // marked.
        breaks.add(location);
        segmentEnded = true;
    }

    /**
     * Unlike addBreakPoint, the next segment starts without a marked break point.
     */
    public void endTrack() { segmentEnded = true; }

    public synchronized void clearTrack() {
        segments.clear();
        breaks.clear();
        segmentEnded = true;
        reset();
    }

    public synchronized void addCoursePoint(Location location) {
        course.add(location);
        reset();
    }

    public synchronized void clearCourse() {
        course.clear();
        courseLocation = null;
        reset();
    }

    /** South, west, north and east edges of the course, else of the recorded track; null without either. */
    public synchronized double[] bounds() {
        // The course wins over the track: the track is only looked at when the course is empty.
        ArrayList<Location> points = new ArrayList<>(course);
        if (points.isEmpty()) for (ArrayList<Location> segment : segments) points.addAll(segment);
        if (points.isEmpty()) return null;
        // Starting from the opposite extremes lets the first point set all four edges.
        double[] box = {90, 180, -90, -180};
        for (Location l : points) {
            box[0] = Math.min(box[0], l.getLatitude());
            box[1] = Math.min(box[1], l.getLongitude());
            box[2] = Math.max(box[2], l.getLatitude());
            box[3] = Math.max(box[3], l.getLongitude());
        }
        return box;
    }

    public synchronized void addWaypoint(String name, Location location, boolean show) {
        // markers and markerNames are parallel lists matched by index; passing show as false lets
        // many waypoints be added before a single redraw.
        markerNames.add(name);
        markers.add(location);
        if (show) map.postInvalidate();
    }

    public synchronized void clearMarkers() {
        markers.clear();
        markerNames.clear();
        map.postInvalidate();
    }

    public int getMarkerCount() { return markers.size(); }

    /** Drops the projected paths; they are made again for the next drawing. */
    public synchronized void reset() {
        trackPath = null;
        coursePath = null;
    }

    public synchronized void recompute() {
        trackPath = new Path();
        for (ArrayList<Location> segment : segments) addPath(trackPath, segment);
        coursePath = new Path();
        addPath(coursePath, course);
    }

    public void redraw() { map.postInvalidate(); }

    private void addPath(Path path, ArrayList<Location> points) {
        for (int n = 0; n < points.size(); n++) {
            float[] p = map.toScreen(points.get(n).getLatitude(), points.get(n).getLongitude());
            if (n == 0) path.moveTo(p[0], p[1]);
            else path.lineTo(p[0], p[1]);
        }
    }

    private void drawPoint(Canvas canvas, Location location, Bitmap bitmap, int color, float radius) {
        float[] p = map.toScreen(location.getLatitude(), location.getLongitude());
        if (bitmap != null && imageSize > 0) {
            // The image is imageSize wide and high with its bottom center on the point, so it
            // stands above the location like a pin.
            canvas.drawBitmap(bitmap, null, new RectF(p[0] - imageSize / 2f, p[1] - imageSize, p[0] + imageSize / 2f, p[1]), null);
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(p[0], p[1], radius, paint);
    }

    public synchronized void draw(Canvas canvas) {
        // Checking trackPath alone suffices because coursePath is always null or set along with
        // it.
        if (trackPath == null) recompute();
        paint.setStyle(Paint.Style.STROKE);
        if (showCourse) {
            paint.setColor(courseColor);
            paint.setStrokeWidth(courseWidth);
            canvas.drawPath(coursePath, paint);
            if (courseLocation != null) drawPoint(canvas, courseLocation, null, courseColor, pointSize);
        }
        if (showTrack) {
            paint.setColor(trackColor);
            paint.setStrokeWidth(trackWidth);
            canvas.drawPath(trackPath, paint);
            // Break points are drawn as smaller dots: with pointSize 10 their radius is 7.
            for (Location l : breaks) drawPoint(canvas, l, null, trackColor, pointSize * 0.7f);
            // The first point of the first segment marks where the track started, as the track
            // point image if one is set.
            if (!segments.isEmpty()) drawPoint(canvas, segments.get(0).get(0), trackPointBitmap, trackColor, pointSize * 0.7f);
        }
        for (int n = 0; n < markers.size(); n++) {
            drawPoint(canvas, markers.get(n), markerBitmap, markerColor, pointSize);
            float[] p = map.toScreen(markers.get(n).getLatitude(), markers.get(n).getLongitude());
            paint.setTextSize(pointSize * 2.5f);
            // Each name sits up and to the right of its marker, offset by pointSize on both axes,
            // at 2.5 times pointSize in text size.
            canvas.drawText(markerNames.get(n), p[0] + pointSize, p[1] - pointSize, paint);
        }
        if (home != null) {
            float[] p = map.toScreen(home.getLatitude(), home.getLongitude());
            paint.setColor(markerColor);
            paint.setStyle(Paint.Style.FILL);
            // Home is a filled square two pointSize on a side, centered on its location.
            canvas.drawRect(p[0] - pointSize, p[1] - pointSize, p[0] + pointSize, p[1] + pointSize, paint);
        }
        if (position != null) {
            float[] p = map.toScreen(position.getLatitude(), position.getLongitude());
            drawPoint(canvas, position, null, positionColor, pointSize);
            // the heading as a line from the position
            double a = Math.toRadians(map.getHeading());
            paint.setStrokeWidth(pointSize / 2f);
            // The heading is taken in degrees clockwise from north; x uses the sine and y
            // subtracts the cosine because screen y grows downward. For heading 90 the line runs
            // pointSize times 3 to the right, and for 0 straight up.
            canvas.drawLine(p[0], p[1], p[0] + (float)Math.sin(a) * pointSize * 3, p[1] - (float)Math.cos(a) * pointSize * 3, paint);
        }
    }
}
