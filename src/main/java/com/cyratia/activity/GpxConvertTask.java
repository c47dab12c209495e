package com.cyratia.activity;

import android.location.Location;
import android.widget.ProgressBar;

import java.io.File;

import track.GpxReader;
import track.TrackFileWriter;

/**
 * Writes each point of a GPX file into a track file, with the distance and ascent summed from the
 * points, and moves the progress bar one step per point.
 */
class GpxConvertTask extends GpxReader {

	GpxConvertTask(TrackListActivity activity, File gpxFile, ProgressBar progressBar, TrackFileWriter writer, int size) {
		super(gpxFile);
		this.activity = activity;
		this.progressBar = progressBar;
		this.writer = writer;
	}

	@Override
	public boolean acceptPoint(int lineNr, Location location, int heartRate, int power) {

		if (lastLocation != null) {
			distance += location.distanceTo(lastLocation);
			ascent += Math.max(0.0, location.getAltitude() - lastLocation.getAltitude());
		}
		writer.addSample(location.getTime(), location, location.getAltitude(), location.getSpeed(), distance, ascent, heartRate, power);
		lastLocation = location;
		progressBar.setProgress(writer.getCount());
		return true;
	}

	@Override
	public void log(String s) {
		activity.logDebug(s);
	}

	double
		distance = 0.0,
		ascent = 0.0;
	Location
		lastLocation = null;
	final TrackListActivity activity;
	final ProgressBar progressBar;
	final TrackFileWriter writer;
}
