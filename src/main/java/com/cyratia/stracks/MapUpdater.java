package com.cyratia.stracks;

import map.MapGestureHandler;

/**
 * Posted after a tap on the map (outside the SRTM3 mode): the map is drawn again.
 */
class MapUpdater implements Runnable {
    final MapGestureHandler owner;

    MapUpdater(MapGestureHandler owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.getView() != null) owner.getView().postInvalidate();
    }
}
