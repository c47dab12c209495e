package com.cyratia.activity;

import android.location.Location;

import java.io.File;

import dialogs.BusyDialog;
import track.TrackWriter;

/**
 * Reads a track file into a FIT writer, with a FIT lap at each lap mark. Every 100 points the
 * dialog's progress is updated.
 */
class FitExportTask extends LoggingTrackFile {

	FitExportTask(TrackListActivity activity, File file, TrackWriter writer, BusyDialog dialog) {
		super(activity, file);
		this.writer = writer;
		this.dialog = dialog;
	}

	@Override
	public boolean onPointRead(int count, Location location, double distance, double speed, double ascent, int heartRate, int power) {
		writer.addPoint(location, distance, heartRate, power);
		activity.uploadProgress++;
		if (dialog != null && count % 100 == 0)
			activity.uiHandler.post(new ExportProgressTask(activity, dialog, 0));
		return true;
	}

	@Override
	public void onLap(int count) {
		writer.addLap();
	}

	final TrackWriter writer;
	final BusyDialog dialog;
}
