package com.cyratia.activity;

import android.content.DialogInterface;

import dialogs.DialogBuilder;

/**
 * Closing the label picker changes nothing: the label lists are stored when the track is saved.
 */
class LabelDismissListener implements DialogInterface.OnDismissListener {

	LabelDismissListener(TrackListActivity activity, DialogBuilder dialog, String[] labels, int mode) {
	}

	@Override
	public void onDismiss(DialogInterface d) {
	}
}
