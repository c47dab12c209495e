package com.cyratia.activity;

import android.widget.Toast;

/**
 * Shows a message of the Strava client; posted to the UI handler.
 */
class StravaMessageRunnable implements Runnable {

	final TrackListActivity activity;
	final String message;

	StravaMessageRunnable(TrackListActivity activity, String message) {
		this.activity = activity;
		this.message = message;
	}

	@Override
	public void run() {
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}
}
