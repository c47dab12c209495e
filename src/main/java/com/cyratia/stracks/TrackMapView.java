package com.cyratia.stracks;

import android.content.Context;

import java.io.File;

import maps.ChartModel;

/**
 * The map on the map page: tiles of the map source (the tile URL) kept in the maps folder, with
 * the track overlay. Debug mode logs the tile fetches.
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
    protected void log(String text) {
        if (debug) owner.log(text);
    }
}
