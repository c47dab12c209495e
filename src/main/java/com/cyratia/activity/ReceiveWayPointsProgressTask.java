/*
 * Opens a cancelable busy dialog on the waypoint list activity and hands that dialog to a
 * background task that receives the waypoint file, so the transfer can report into the same
 * dialog.
 */
package com.cyratia.activity;

import androidx.fragment.app.FragmentActivity;

class ReceiveWayPointsProgressTask extends dialog.ActionDialog
{
	final WayPointListActivity activity;

    ReceiveWayPointsProgressTask(WayPointListActivity activity, FragmentActivity context, String title, String message) {
    	super(context,title,message);
        this.activity = activity;
    }

    @Override
    public void execute()
	{
		dialogs.BusyDialog progressDialog = new dialogs.BusyDialog(activity);
		progressDialog.setProgressStyle(1);
		progressDialog.setCancelable(true);

		progressDialog.setMessage("Receiving Waypoints ...");
		progressDialog.show();
		new ReceiveWayPointsTask(this, progressDialog).start();
	}
}
