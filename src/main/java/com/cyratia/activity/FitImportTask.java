/*
 * Turns an imported FIT activity into a track file through ImportTask callbacks. onStart creates
 * the writer and the header, onLap marks laps, onRecord writes one point per record, and onFinish
 * closes the file. Each point carries a running distance and a filtered ascent, both derived from
 * the previous accepted location. Progress goes to the UI thread in throttled steps. onStart must
 * run before onRecord, because onRecord uses the writer without a null check.
 */
package com.cyratia.activity;

import android.location.Location;
import android.os.Build;
import android.widget.ProgressBar;

import java.io.File;

import track.ImportTask;
import track.TrackFile;
import track.TrackPoint;
import track.TrackFileWriter;

class FitImportTask extends ImportTask {

	FitImportTask(TrackListActivity activity, String path, File file, ProgressBar progressBar, int totalSize) {
		super(path);
		this.activity = activity;
		this.file = file;
		this.progressBar = progressBar;
		this.totalSize = totalSize;
	}

	@Override
	public void onStart(int sport, String time) {
		
        writer = new TrackFileWriter(file);
        // The header date is the first ten characters of time, so time must be at least that long.
        // The device model is written as well.
        writer.writeHeader(time.substring(0, 10), Build.MODEL, null);
	}
	
	@Override
	public void onLap(int count) {

		if (writer != null)
			writer.addLap();
	}
	
	@Override
	public void onRecord(int process, Location location, double speed, int heartRate, int power) {

		if (progressBar != null) {
			// Progress is posted only when it exceeds the last posted value by more than 1.
			// Starting from 0, process 40 gives 1.0 and is skipped, while 41 gives 1.025 and is
			// sent.
			float progress = process * 0.025F;
			if (progress > lastProgress + 1) {
				activity.uiHandler.post(new ProgressUpdateRunnable(this, progress));
				lastProgress = progress;
			}
		}
		
		// A record with zero altitude or zero longitude takes the position of the previous
		// accepted point. If there is no previous point yet, the record is dropped entirely.
		if (location.getAltitude() == 0.0 || location.getLongitude() == 0.0) {
			if (lastLocation == null)
				return;
			location.setLatitude(lastLocation.getLatitude());
			location.setLongitude(lastLocation.getLongitude());
			location.setAltitude(lastLocation.getAltitude());
		}

		// distanceTo returns meters, so distance is a running total in meters from the first
		// accepted point.
		if (lastLocation != null)
			distance += location.distanceTo(lastLocation);

		double currentAltitude = location.getAltitude();
		
		if (lastLocation == null) {
			lastAltitude = currentAltitude;
		}
		else {
			double
				altitudeDeviation = currentAltitude - lastAltitude;

			// A climb counts only once the change from the reference altitude exceeds 3. With
			// reference 100, a reading of 102 adds nothing; 104 then adds 4 and becomes the new
			// reference. Drops larger than 3 move the reference without adding anything.
			if (Math.abs(altitudeDeviation) > 3) {
				if (altitudeDeviation > 0)
					ascent += altitudeDeviation;
				
				lastAltitude = currentAltitude;
			}
		}

		TrackPoint point = new TrackPoint(0, location, distance, ascent, heartRate, power);

		writer.writeTrackPoint(point);
		lastLocation = location;
	}
	
	@Override
	public void onFinish() {
		
		if (progressBar != null)
			activity.uiHandler.post(new UiUpdateTask(this));
		// A close result of zero deletes the output file. Otherwise the file is read back and
		// named from trackLabels1 up to its first '@', so "Ride@Home" gives "Ride"; with no '@'
		// the whole label is used.
		if (writer.close() == 0) {
			file.delete();
		}
		else {
			TrackFile trackFile = new TrackInfoReader(this, file);
			int pos = activity.trackLabels1.indexOf("@");
			int end = pos == -1 ? activity.trackLabels1.length() : pos;
			trackFile.updateName(activity.trackLabels1.substring(0, end));
		}
	}

	double
		distance = 0.0,
		ascent = 0.0,
		lastAltitude = 0.0;
    Location
    	lastLocation = null;
    TrackFileWriter
    	writer;
	final TrackListActivity activity;
	final File file;
	final int totalSize;
	final ProgressBar progressBar;
	float lastProgress = 0;
}
