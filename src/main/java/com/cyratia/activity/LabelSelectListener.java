package com.cyratia.activity;

import android.content.DialogInterface;
import android.widget.EditText;

import dialogs.DialogBuilder;

/**
 * Puts the label picked from the list into the label field and closes the picker.
 */
class LabelSelectListener implements DialogInterface.OnClickListener {

	final TrackListActivity activity;
	final EditText label;
	final String[] labels;
	final DialogBuilder dialog;

	LabelSelectListener(TrackListActivity activity, EditText label, String[] labels, DialogBuilder dialog) {
		this.activity = activity;
		this.label = label;
		this.labels = labels;
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface d, int which) {
		label.setText(labels[which]);
		dialog.dismiss();
	}
}
