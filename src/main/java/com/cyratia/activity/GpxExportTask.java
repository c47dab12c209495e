package com.cyratia.activity;

import android.location.Location;

import java.io.File;

import dialogs.BusyDialog;
import track.GpxSink;

/**
 * Reads a track file into a GPX sink, one trkseg per lap, and closes the sink at the end. Every
 * 100 points the dialog's progress is updated.
 */
class GpxExportTask extends LoggingTrackFile {

	GpxExportTask(TrackListActivity activity, File file, BusyDialog dialog, GpxSink sink, int points) {
		super(activity, file);
		this.dialog = dialog;
		this.sink = sink;
		this.points = points;
		activity.uploadProgress = 0;
	}

	@Override
	public boolean onPointRead(int count, Location location, double distance, double speed, double ascent, int heartRate, int power) {
		sink.addPoint(location, heartRate, power);
		activity.uploadProgress = count + 1;
		if (dialog != null && count % 100 == 0)
			activity.uiHandler.post(new ExportProgressTask(activity, dialog, points));
		return true;
	}

	@Override
	public void onLap(int count) {
		sink.addLap();
	}

	@Override
	public void onEnd() {
		sink.close();
	}

	final BusyDialog dialog;
	final GpxSink sink;
	final int points;
}
