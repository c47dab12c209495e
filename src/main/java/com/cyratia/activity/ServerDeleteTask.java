package com.cyratia.activity;

import tasks.BackgroundTask;

/**
 * Deletes a track, or a course in courses mode, from the sTracks server and reloads its list.
 */
class ServerDeleteTask extends BackgroundTask {

	final TrackListActivity activity;
	final String name;

	ServerDeleteTask(TrackListActivity activity, String name) {
		this.activity = activity;
		this.name = name;
	}

	@Override
	public void execute() {
		if (!activity.session.delete(activity.coursesMode ? 1 : 0, name))
			activity.showErrorDialog(activity.delete_track_title, activity.session.getError());
		activity.reloadList(1, false);
	}
}
