package com.cyratia.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;

/**
 * Hands the track back to the caller with extra_resume, so its recording goes on from there.
 */
class ContinueTrackListener implements DialogInterface.OnClickListener {

	final TrackListActivity activity;
	final File file;

	ContinueTrackListener(TrackListActivity activity, File file) {
		this.activity = activity;
		this.file = file;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent result = new Intent();
		result.putExtra("extra_file_path", file.getAbsolutePath());
		result.putExtra("extra_resume", "1");
		activity.setResult(Activity.RESULT_OK, result);
		activity.finish();
	}
}
