package com.cyratia.activity;

import tasks.BackgroundTask;

/**
 * Strava's API deletes no activity, so this only says where it can be deleted and stops the
 * loading bar.
 */
class StravaDeleteTask extends BackgroundTask {

	final TrackListActivity activity;
	final String id;

	StravaDeleteTask(TrackListActivity activity, String id) {
		this.activity = activity;
		this.id = id;
	}

	@Override
	public void execute() {
		activity.showErrorDialog("Strava", "Activity " + id + ": delete it on the Strava web page.");
		TrackListActivity.setLoading(activity, false);
	}
}
