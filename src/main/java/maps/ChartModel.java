package maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;

import net.Downloader;
import overlay.TrackListener;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The map model and view: a Web Mercator projection around a centre at a zoom level, the tiles of
 * the chosen map type drawn from the tile cache folder and fetched from the tile URL where missing,
 * and the track overlay drawn on top. Rotation is the view's own.
 */
public abstract class ChartModel extends View {
    /** Map types; the free ones (OSM) first, then those for signed-in users (HERE), then the rest. */
    public static final String[] mapNames = {"OSM Standard", "OSM Cycle", "OSM Dark", "HERE Day", "HERE Night", "GMap Road", "GMap Terrain"};
    static final int TILE = 256;
    static final int DEFAULT_ZOOM = 14;

    private final String tileUrl;
    private final File tileDir;
    private String mapType = mapNames[0];
    private int zoom = DEFAULT_ZOOM;
    private float scale = 1;
    // centre in Mercator units, 0..1 across the world
    private double centerX = 0.5, centerY = 0.5;
    private int displayMode = 1;
    private boolean locked, scrollEnabled = true, active = true;
    private float heading, compassHeading;
    private TrackListener overlay;
    private Runnable listener;
    private float lastX, lastY;
    private int tilesDrawn, tilesRead, tilesFetched, tilesFailed;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final HashSet<String> pending = new HashSet<>();
    private final ExecutorService fetcher = Executors.newSingleThreadExecutor();
    private final Map<String, Bitmap> tiles = new LinkedHashMap<String, Bitmap>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > 64;
        }
    };

    protected ChartModel(Context context, String tileUrl, File tileDir) {
        super(context);
        this.tileUrl = tileUrl;
        this.tileDir = tileDir;
    }

    protected void log(String text) {
    }

    // --- projection ---

    private double worldSize() {
        return TILE * Math.pow(2, zoom) * scale;
    }

    private static double mercatorY(double lat) {
        double r = Math.toRadians(lat);
        return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2;
    }

    /** The view pixel of a position. */
    public float[] toScreen(double lat, double lon) {
        double size = worldSize();
        return new float[] {
                (float)(((lon + 180) / 360 - centerX) * size + getWidth() / 2.0),
                (float)((mercatorY(lat) - centerY) * size + getHeight() / 2.0)};
    }

    /** The position at a view pixel, the reverse of toScreen. */
    public Location getLocationAt(int x, int y) {
        double size = worldSize();
        double mx = centerX + (x - getWidth() / 2.0) / size;
        double my = centerY + (y - getHeight() / 2.0) / size;
        Location location = new Location("map");
        location.setLongitude(mx * 360 - 180);
        location.setLatitude(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my)))));
        return location;
    }

    public void setCenter(double lat, double lon) {
        if (locked) return;
        centerX = (lon + 180) / 360;
        centerY = mercatorY(lat);
        update();
    }

    public void setZoom(int zoom) {
        this.zoom = Math.max(0, Math.min(18, zoom));
        scale = 1;
        update();
    }

    public int getZoom() { return zoom; }

    public void resetZoom() { setZoom(DEFAULT_ZOOM); }

    /** A pinch in progress stretches the map until the gesture sets a new zoom. */
    public void setScale(float scale) {
        this.scale = scale;
        update();
    }

    /** Zooms and centres to show the whole course, else the whole recorded track. */
    public void showCourse() {
        double[] box = overlay.bounds();
        if (box == null) return;
        int w = Math.max(getWidth(), TILE), h = Math.max(getHeight(), TILE);
        int z = 18;
        while (z > 0 && ((box[3] - box[1]) / 360 * TILE * Math.pow(2, z) > w
                || (mercatorY(box[0]) - mercatorY(box[2])) * TILE * Math.pow(2, z) > h)) z--;
        setZoom(z);
        setCenter((box[0] + box[2]) / 2, (box[1] + box[3]) / 2);
    }

    // --- state and control ---

    public void setMapType(String type) {
        mapType = type;
        synchronized (tiles) { tiles.clear(); }
        update();
    }

    public boolean isDark() {
        return mapType.contains("Dark") || mapType.contains("Night");
    }

    /** Bit 1 follows the position. */
    public void setDisplayMode(int mode) { displayMode = mode; }

    public boolean isAutoCenter() { return (displayMode & 1) != 0; }

    /** A locked map neither moves to positions nor scrolls. */
    public void setLocked(boolean locked) { this.locked = locked; }

    public void setScrollEnabled(boolean enabled) { scrollEnabled = enabled; }

    public void setActive(boolean active) { this.active = active; }

    /** Off turns the map back to north up; on leaves the rotation to the orientation sensor. */
    public void setRotationMode(boolean rotate) {
        if (!rotate) setRotation(0);
    }

    /** Centres on a position; follow keeps the map on the position from then on. */
    public void moveTo(Location location, boolean follow) {
        if (follow) displayMode |= 1;
        setCenter(location.getLatitude(), location.getLongitude());
    }

    public void setHeading(float heading) { this.heading = heading; postInvalidate(); }

    public float getHeading() { return heading; }

    public void setCompassHeading(float heading) { compassHeading = heading; postInvalidate(); }

    public void setTrackColor(int color) { overlay.setTrackColor(color); }

    public void setOverlay(TrackListener overlay) { this.overlay = overlay; }

    /** The rain-radar switch: its layer's tiles, from the radar URL, are drawn over the map. */
    public boolean showsRainRadar() { return rainRadar; }

    public void setRainRadar(boolean on) { rainRadar = on; postInvalidate(); }

    public void setRadarSource(String url) { radarUrl = url; }

    private boolean rainRadar;
    private String radarUrl;
    private final Paint radarPaint = new Paint();
    { radarPaint.setAlpha(128); }

    /** Redraws after the centre, zoom or data changed. */
    public void update() {
        if (overlay != null) overlay.reset();
        postInvalidate();
    }

    public void redraw() { postInvalidate(); }

    public void refreshOverlay() { update(); }

    /** Rotation and pinch undone, back on the position. */
    public void reset() {
        setRotation(0);
        scale = 1;
        Location position = overlay != null ? overlay.getPosition() : null;
        if (position != null) setCenter(position.getLatitude(), position.getLongitude());
        update();
    }

    /** Reads the tiles again from the cache folder and the tile URL. */
    public void refresh() {
        synchronized (tiles) { tiles.clear(); }
        postInvalidate();
    }

    /** Runs once when the next animateTo has arrived. */
    public void setListener(Runnable listener) { this.listener = listener; }

    public void animateTo(Location location, int zoom, float rotation) {
        if (zoom >= 0) setZoom(zoom);
        setRotation(rotation);
        setCenter(location.getLatitude(), location.getLongitude());
        if (listener != null) post(listener);
        listener = null;
    }

    // --- track data, held by the overlay ---

    public void setPosition(Location location, boolean center) { overlay.setPosition(location, center); }
    public void addTrackPoint(Location location) { overlay.addTrackPoint(location); }
    public void addBreakPoint(Location location) { overlay.addBreakPoint(location); }
    public void endTrack() { overlay.endTrack(); }
    public void clearTrack() { overlay.clearTrack(); }
    public void addCoursePoint(Location location) { overlay.addCoursePoint(location); }
    public void clearCourse() { overlay.clearCourse(); }
    public void clearMarkers() { overlay.clearMarkers(); }
    public int getCount() { return overlay.getMarkerCount(); }
    public void showAt(Location location, int number) { overlay.addWaypoint(Integer.toString(number), location, true); }

    // --- tiles ---

    private File tileFile(String type, int z, int x, int y) {
        return new File(tileDir, type.replace(' ', '_') + "/" + z + "/" + x + "/" + y + ".png");
    }

    private boolean fetch(String type, String url, int z, int x, int y) {
        File file = tileFile(type, z, x, y);
        if (file.exists()) return true;
        file.getParentFile().mkdirs();
        boolean ok = new Downloader().download(url + "/" + z + "/" + x + "/" + y + ".png", file);
        if (ok) tilesFetched++;
        else tilesFailed++;
        log("tile " + z + "/" + x + "/" + y + (ok ? " fetched" : " failed"));
        return ok;
    }

    private Bitmap tile(final String type, final String url, final int z, final int x, final int y) {
        final String key = type + "/" + z + "/" + x + "/" + y;
        synchronized (tiles) {
            if (tiles.containsKey(key)) return tiles.get(key);
        }
        File file = tileFile(type, z, x, y);
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            tilesRead++;
            synchronized (tiles) { tiles.put(key, bitmap); }
            return bitmap;
        }
        if (active && url != null && pending.add(key)) {
            fetcher.execute(new Runnable() {
                @Override
                public void run() {
                    if (fetch(type, url, z, x, y)) postInvalidate();
                    pending.remove(key);
                }
            });
        }
        return null;
    }

    /** Downloads up to count tiles at a zoom level over the area in view, for offline use. */
    public void downloadTiles(int z, int count) {
        double size = TILE * Math.pow(2, z);
        double half_w = getWidth() / 2.0 / worldSize(), half_h = getHeight() / 2.0 / worldSize();
        int n = 0;
        for (int x = (int)((centerX - half_w) * size / TILE); x <= (int)((centerX + half_w) * size / TILE); x++)
            for (int y = (int)((centerY - half_h) * size / TILE); y <= (int)((centerY + half_h) * size / TILE); y++)
                if (n++ < count) fetch(mapType, tileUrl, z, x, y);
    }

    public String getStats() {
        return String.format(Locale.US, "zoom %d, tiles drawn %d, read %d, fetched %d, failed %d",
                zoom, tilesDrawn, tilesRead, tilesFetched, tilesFailed);
    }

    public Bitmap createPreview() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(isDark() ? 0xFF202020 : 0xFFE8E8E8);
        double size = worldSize();
        double tile = size / Math.pow(2, zoom);
        double left = centerX * size - getWidth() / 2.0, top = centerY * size - getHeight() / 2.0;
        int max = (1 << zoom) - 1;
        for (int x = Math.max(0, (int)(left / tile)); x <= Math.min(max, (int)((left + getWidth()) / tile)); x++)
            for (int y = Math.max(0, (int)(top / tile)); y <= Math.min(max, (int)((top + getHeight()) / tile)); y++) {
                Bitmap bitmap = tile(mapType, tileUrl, zoom, x, y);
                float sx = (float)(x * tile - left), sy = (float)(y * tile - top);
                android.graphics.RectF rect = new android.graphics.RectF(sx, sy, sx + (float)tile, sy + (float)tile);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, null, rect, null);
                    tilesDrawn++;
                }
                Bitmap radar = rainRadar ? tile("Rain Radar", radarUrl, zoom, x, y) : null;
                if (radar != null) canvas.drawBitmap(radar, null, rect, radarPaint);
            }
        if (overlay != null) overlay.draw(canvas);
        // compass needle in the top right corner, pointing north
        float r = getWidth() / 20f;
        canvas.save();
        canvas.rotate(-compassHeading, getWidth() - 2 * r, 2 * r);
        paint.setColor(Color.RED);
        canvas.drawLine(getWidth() - 2 * r, 2 * r, getWidth() - 2 * r, r, paint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!scrollEnabled || locked || event.getPointerCount() > 1) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            double size = worldSize();
            centerX -= (event.getX() - lastX) / size;
            centerY -= (event.getY() - lastY) / size;
            displayMode &= ~1;
            update();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
