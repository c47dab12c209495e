/*
 * Refreshes the waypoint list, then dismisses the stored DialogBuilder rather than the interface
 * passed to onClick.
 */
package com.cyratia.activity;

import android.content.DialogInterface;

import dialogs.DialogBuilder;

class RefreshDismissListener implements DialogInterface.OnClickListener {
	
	RefreshDismissListener(WayPointListActivity activity, DialogBuilder dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}
    
	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.activity.refreshList();
		this.dialog.dismiss();
	}

	final WayPointListActivity activity;
	final DialogBuilder dialog;
}
