package com.cyratia.activity;

import android.view.View;

/**
 * Shows or hides the track list's loading bar; posted to the UI handler.
 */
class LoadingRunnable implements Runnable {

	final TrackListActivity activity;
	final boolean loading;

	LoadingRunnable(TrackListActivity activity, boolean loading) {
		this.activity = activity;
		this.loading = loading;
	}

	@Override
	public void run() {
		activity.loadingBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
	}
}
