package com.cyratia.activity;

import android.content.DialogInterface;
import android.widget.CheckBox;

import java.io.File;

/**
 * Uploads the track to the services ticked in the upload dialog. With both, the sTracks upload
 * goes on to a Strava FIT upload; Strava alone asks for the name and format first.
 */
class UploadConfirmListener implements DialogInterface.OnClickListener {

	final TrackListActivity activity;
	final CheckBox sTracksBox;
	final File file;
	final CheckBox stravaBox;

	UploadConfirmListener(TrackListActivity activity, CheckBox sTracksBox, File file, CheckBox stravaBox) {
		this.activity = activity;
		this.sTracksBox = sTracksBox;
		this.file = file;
		this.stravaBox = stravaBox;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (sTracksBox.isChecked())
			activity.uploadTrack(file, stravaBox.isChecked(), false);
		else if (stravaBox.isChecked())
			activity.showStravaUploadDialog(file, false);
	}
}
