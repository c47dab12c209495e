/*
 * Dialog button handler that only re-reads the waypoint list through refreshList. It does not
 * dismiss the dialog itself.
 */
package com.cyratia.activity;

import android.content.DialogInterface;

class RefreshClickListener implements DialogInterface.OnClickListener {
	
	RefreshClickListener(WayPointListActivity activity) {
		this.activity = activity;
	}
    
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.refreshList();
	}

	final WayPointListActivity activity;
}
