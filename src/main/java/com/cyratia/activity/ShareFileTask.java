/*
 * Runs on a background thread after export is confirmed. It writes the FIT or GPX file while
 * reporting into the activity's progress dialog, then offers the file through a share chooser. The
 * file is exposed as a content URI from the FileProvider whose authority is the package name.
 * Afterwards it reloads the list, closes the export dialog and, after a pause, the progress
 * dialog.
 */
package com.cyratia.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

import tasks.BackgroundTask;

class ShareFileTask extends BackgroundTask {

	ShareFileTask(ExportConfirmListener listener, int checkedRadioButtonId) {
		this.listener = listener;
		this.checkedId = checkedRadioButtonId;
	}
	
	@Override
	public void execute() {

		File	file;
		
		// Uses the same id test as ExportConfirmListener, so the exported file and the shared file
		// always match.
		if (checkedId == 9001) {
			TrackListActivity.exportFit(listener.activity, listener.sourceFile, listener.fitFile, listener.activity.progressDialog, null);
			file = listener.fitFile;
		}
		else {
			TrackListActivity.exportGpx(listener.activity, listener.sourceFile, listener.gpxFile, listener.activity.progressDialog, null);
			file = listener.gpxFile;
		}

		Activity
			activity = listener.activity;
		
		Intent
			intent = new Intent(Intent.ACTION_SEND);
		Uri
			fileUri = FileProvider.getUriForFile(activity, activity.getPackageName(), file);
		
		intent.setType("text/plain");	// e.g. video/mp4
		intent.putExtra(Intent.EXTRA_STREAM, fileUri);
		// Without this flag the receiving app could not open the content URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		activity.startActivity(Intent.createChooser(intent, "Share File"));
		
		listener.activity.reloadList(0, false);
		listener.dialog.dismiss();

        // The 1.5 s pause keeps the progress dialog up briefly after the chooser opens; an
        // interrupt only shortens it.
        try {
            Thread.sleep(1500);
        }
        catch (InterruptedException e) {
        }
		TrackListActivity.dismissDialog(listener.activity, listener.activity.progressDialog);
	}
	
	final ExportConfirmListener listener;
	final int checkedId;
}
