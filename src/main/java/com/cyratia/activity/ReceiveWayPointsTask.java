/*
 * Background step that starts the waypoint import, always receiving into the fixed file tmp.wpt
 * under the activity's tmpDir and passing on the dialog opened by the calling task.
 */
package com.cyratia.activity;

import java.io.File;

class ReceiveWayPointsTask extends tasks.BackgroundTask
{
	final dialogs.BusyDialog progressDialog;
	final ReceiveWayPointsProgressTask task;

	ReceiveWayPointsTask(ReceiveWayPointsProgressTask task, dialogs.BusyDialog progressDialog) {
		this.task = task;
		this.progressDialog = progressDialog;
	}

	@Override
	public void execute() {
		new WayPointFileImporter(task.activity,new File(task.activity.tmpDir,"tmp.wpt"),progressDialog).start();
	}
}
