/*
 * Handles the export dialog's confirm button. It reads which format radio button is checked, sets
 * up and shows the activity's shared progress dialog, and hands the work to a ShareFileTask on
 * another thread. The fields carry both the FIT and the GPX name and file, so the task can pick
 * one with the same checked id.
 */
package com.cyratia.activity;

import android.content.DialogInterface;
import android.widget.RadioGroup;

import java.io.File;

import dialogs.DialogBuilder;

class ExportConfirmListener implements DialogInterface.OnClickListener {

	ExportConfirmListener(TrackListActivity activity, RadioGroup formatGroup, String fitName, String gpxName,
						  File sourceFile, File fitFile, File gpxFile, DialogBuilder dialog) {
		this.activity = activity;
		group = formatGroup;
		this.fitName = fitName;
		this.gpxName = gpxName;
		this.sourceFile = sourceFile;
		this.fitFile = fitFile;
		this.gpxFile = gpxFile;
		this.dialog   = dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		int checkedId = group.getCheckedRadioButtonId();
		
		activity.progressDialog.setProgressStyle(1);
		
		// Only radio id 9001 selects FIT. Any other id, including -1 when nothing is checked,
		// falls to GPX, and ShareFileTask uses the same test.
		if (checkedId == 9001) {
			activity.progressDialog.setTitle("FIT Export");
			activity.progressDialog.setMessage(fitName);
		}
		else {
			activity.progressDialog.setTitle("GPX Export");
			activity.progressDialog.setMessage(gpxName);
		}
		
		// Not cancelable, so the dialog stays up until the task dismisses it.
		activity.progressDialog.setCancelable(false);
		activity.progressDialog.setProgressNumberFormat("%d / %d");
		activity.progressDialog.setIcon(activity.uploadIcon);
		activity.progressDialog.show();

		// The dialog is shown before the task starts because the task reports export progress into
		// it and dismisses it at the end.
		new ShareFileTask(this, checkedId).start();
	}

	final TrackListActivity activity;
	final RadioGroup group;
	final String fitName, gpxName;
	final File sourceFile, fitFile, gpxFile;
	final DialogBuilder dialog;
}
