package com.cyratia.activity;

/**
 * Shows the Strava upload status and its progress in percent; posted to the UI handler.
 */
class ProgressUpdateTask implements Runnable {

	final TrackListActivity.StravaUploadTask owner;
	final String message;
	final int progress;

	ProgressUpdateTask(TrackListActivity.StravaUploadTask owner, String message, int progress) {
		this.owner = owner;
		this.message = message;
		this.progress = progress;
	}

	@Override
	public void run() {
		owner.owner.progressDialog.setMessage(message);
		owner.owner.progressDialog.setProgress(progress);
	}
}
