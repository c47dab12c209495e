package com.cyratia.stracks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;

import java.io.File;

import maps.ChartModel;

/**
 * The map on the map page: tiles of the map source (the tile URL) kept in the maps folder, with
 * the track overlay. Debug mode logs the tile fetches. In SRTM3 mode the one-degree SRTM3 tiles
 * are drawn over it: green where the file is at hand, the last tapped one outlined in red.
 */
class TrackMapView extends ChartModel {
    final sTracksRoot owner;
    boolean debug;

    TrackMapView(Context context, sTracksRoot owner, String mapSource, File mapDir) {
        super(context, mapSource, mapDir);
        this.owner = owner;
    }

    void setDebug(boolean debug) { this.debug = debug; }

    void setUserAgent(String agent) {
        log("map user agent: " + agent);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        sTracksBasic screen = (sTracksBasic) owner;
        if (!screen.srtmMode) return;
        Paint paint = new Paint();
        Location nw = getLocationAt(0, 0), se = getLocationAt(getWidth(), getHeight());
        for (int lat = (int) Math.floor(se.getLatitude()); lat <= Math.floor(nw.getLatitude()); lat++)
            for (int lon = (int) Math.floor(nw.getLongitude()); lon <= Math.floor(se.getLongitude()); lon++) {
                String name = screen.format("%c%02d%c%03d", lat < 0 ? 'S' : 'N', Math.abs(lat), lon < 0 ? 'W' : 'E', Math.abs(lon));
                float[] a = toScreen(lat + 1, lon), b = toScreen(lat, lon + 1);
                boolean here = new File(screen.srtmDirectory, name + ".hgt.zip").exists();
                paint.setStyle(here ? Paint.Style.FILL : Paint.Style.STROKE);
                paint.setColor(here ? 0x4000A000 : name.equals(screen.srtmTile) ? 0xFFFF0000 : 0xFF606060);
                paint.setStrokeWidth(3);
                canvas.drawRect(a[0], a[1], b[0], b[1], paint);
            }
    }

    @Override
    protected void log(String text) {
        if (debug) owner.log(text);
    }
}
