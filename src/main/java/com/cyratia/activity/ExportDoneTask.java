package com.cyratia.activity;

import dialogs.BusyDialog;

/**
 * Fills the export progress and puts the title back as the dialog's message.
 */
class ExportDoneTask implements Runnable {

	final TrackListActivity activity;
	final BusyDialog dialog;
	final int points;
	final String title;

	ExportDoneTask(TrackListActivity activity, BusyDialog dialog, int points, String title) {
		this.activity = activity;
		this.dialog = dialog;
		this.points = points;
		this.title = title;
	}

	@Override
	public void run() {
		dialog.setProgress(points);
		dialog.setMessage(title);
	}
}
