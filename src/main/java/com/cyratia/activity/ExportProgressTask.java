package com.cyratia.activity;

import dialogs.BusyDialog;

/**
 * Shows the export progress: a nonzero points value sets the dialog's maximum, and the progress is
 * the activity's count of points exported so far.
 */
class ExportProgressTask implements Runnable {

	final TrackListActivity activity;
	final BusyDialog dialog;
	final int points;

	ExportProgressTask(TrackListActivity activity, BusyDialog dialog, int points) {
		this.activity = activity;
		this.dialog = dialog;
		this.points = points;
	}

	@Override
	public void run() {
		if (points > 0)
			dialog.setMax(points);
		dialog.setProgress(activity.uploadProgress);
	}
}
