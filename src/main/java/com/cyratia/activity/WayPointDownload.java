package com.cyratia.activity;

/**
 * The waypoint that TrackListActionTask mode 2 looks for on the server, by its file name.
 */
class WayPointDownload
{
	final WayPointListActivity activity;
	final String fileName;

	WayPointDownload(WayPointListActivity activity, String fileName) {
		this.activity = activity;
		this.fileName = fileName;
	}
}
