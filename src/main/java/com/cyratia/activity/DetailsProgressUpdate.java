package com.cyratia.activity;

/**
 * Shows (mode 0) or closes (mode 1) the spinner of the details dialog; posted to the UI handler.
 */
class DetailsProgressUpdate implements Runnable {

	final TrackListActivity.TrackInfoTask task;
	final int mode;

	DetailsProgressUpdate(TrackListActivity.TrackInfoTask task, int mode) {
		this.task = task;
		this.mode = mode;
	}

	@Override
	public void run() {
		if (mode == 0)
			task.loadingDialog.show();
		else
			task.loadingDialog.dismiss();
	}
}
