package com.cyratia.activity;

import android.location.Location;
import android.os.Handler;

/**
 * The map gesture listener as DelayedPostTask sees it: its parent's screen holds the view handler
 * and the map that the point is added to. The main screen uses its own twin (stracks.DelayedPostTask).
 */
abstract class MapPointListener {
	Parent parent;

	static class Parent {
		Screen outer;
	}

	static class Screen {
		Handler viewHandler;
		MapPoints mapView;
	}

	interface MapPoints {
		Location getLocation(int from, int to);
		int getPointCount();
		void addPoint(Location location, int index);
	}
}
