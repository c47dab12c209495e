package com.cyratia.activity;

import java.io.File;

import track.TrackFile;

/**
 * Track file reader for the GPX import and export, logging its errors through the activity.
 */
class GpxTrackStats extends TrackFile {

	GpxTrackStats(TrackListActivity activity, File file) {
		super(file);
		this.activity = activity;
	}

	@Override
	public void onError(String name, String error) {
		activity.logDebug(error);
	}

	final TrackListActivity activity;
}
