package com.cyratia.activity;

import android.content.DialogInterface;

/**
 * Cancels a dialog of the track list: the list is reloaded and the activity stays open.
 */
class CancelReloadListener implements DialogInterface.OnClickListener {

	final TrackListActivity activity;

	CancelReloadListener(TrackListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.reloadList(0, false);
	}
}
