/*
 * Closes a dialog only if it is still showing. Any exception from dismiss goes to the activity's
 * debug log instead of propagating.
 */
package com.cyratia.activity;

import dialogs.DialogBuilder;

class DismissDialogTask implements Runnable {
	
	final TrackListActivity activity;
	final DialogBuilder dialog;

	DismissDialogTask(TrackListActivity activity, DialogBuilder dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void run() {

		if (!dialog.isShowing())
			return;
		
		try {
			dialog.dismiss();
		}
		catch (Exception e) {
			activity.logDebug(e.toString());
		}
	}
}
