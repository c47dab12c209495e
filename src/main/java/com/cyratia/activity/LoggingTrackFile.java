package com.cyratia.activity;

import java.io.File;

import track.TrackFile;

/**
 * Track file reader for the GPX import and the FIT and GPX exports, logging its errors through the
 * activity.
 */
class LoggingTrackFile extends TrackFile {

	LoggingTrackFile(TrackListActivity activity, File file) {
		super(file);
		this.activity = activity;
	}

	@Override
	public void onError(String name, String error) {
		activity.logDebug(error);
	}

	final TrackListActivity activity;
}
