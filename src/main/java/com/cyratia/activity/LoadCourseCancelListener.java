/*
 * Closes the stored course dialog on click. The activity argument is accepted but not kept, so
 * nothing else changes.
 */
package com.cyratia.activity;

import android.content.DialogInterface;

import dialogs.DialogBuilder;

class LoadCourseCancelListener implements DialogInterface.OnClickListener {
	
	LoadCourseCancelListener(TrackListActivity activity, DialogBuilder dialog) {
		this.dialog = dialog;
	}
    
	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.dialog.dismiss();
	}

	final DialogBuilder dialog;
}
