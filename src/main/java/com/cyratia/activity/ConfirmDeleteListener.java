/*
 * On confirmation, deletes the waypoint file, refreshes the list and closes the dialog. If the
 * checkbox is ticked, it also starts a background task that runs a server check for the given
 * name.
 */
package com.cyratia.activity;

import android.content.DialogInterface;
import android.widget.CheckBox;

import java.io.File;

import dialogs.DialogBuilder;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {
	
	ConfirmDeleteListener(WayPointListActivity activity, File file, DialogBuilder dialog, CheckBox deleteFileCheckBox, String name) {
		this.activity = activity;
		this.file = file;
		this.dialog = dialog;
		this.checkBox = deleteFileCheckBox;
		this.name = name;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {

		file.delete();
		// The list and its count are read again from the folder, now without the file.
		activity.refreshList();
		this.dialog.dismiss();
		
		// The server step starts only after the local delete and the dismissal, and it runs on its
		// own thread so the click returns at once.
		if (checkBox.isChecked())
			new TrackListActionTask(new WayPointServerCheck(activity, name)).start();
	}

	final WayPointListActivity activity;
	final File file;
	final DialogBuilder dialog;
	final String name;
	final CheckBox checkBox;
}
