package com.cyratia.activity;

/**
 * The waypoint that TrackListActionTask mode 2 looks for on the server, by its file name.
 */
class WayPointServerCheck
{
	final WayPointListActivity activity;
	final String fileName;

	WayPointServerCheck(WayPointListActivity activity, String fileName) {
		this.activity = activity;
		this.fileName = fileName;
	}
}
