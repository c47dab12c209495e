/*
 * Cancel button handler for a track list dialog: reloads the list with reloadList(0, false), then
 * closes the stored DialogBuilder rather than the interface passed in.
 */
package com.cyratia.activity;

import android.content.DialogInterface;

import dialogs.DialogBuilder;

class CancelListener implements DialogInterface.OnClickListener {
	
	CancelListener(TrackListActivity activity, DialogBuilder dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}
    
	@Override
	public void onClick(DialogInterface d, int which) {
		activity.reloadList(0, false);
        dialog.dismiss();
	}

	final TrackListActivity activity;
	final DialogBuilder dialog;
}
