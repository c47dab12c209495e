package com.cyratia.activity;

import android.content.DialogInterface;
import android.location.Location;
import android.widget.CheckBox;

import com.cyratia.widgets.IntegerPicker;

import java.io.File;
import java.util.ArrayList;

import track.TrackFile;

/**
 * Collects the tracks of the folder shown that are smaller, shorter or older than the ticked
 * limits, or all of them, and offers to move them to Trash, or in Trash to delete them.
 */
class FilterConfirmListener implements DialogInterface.OnClickListener {

	final TrackListActivity activity;
	final IntegerPicker sizePicker, lengthPicker, agePicker;
	final CheckBox allBox, sizeBox, lengthBox, ageBox;

	FilterConfirmListener(TrackListActivity activity, IntegerPicker sizePicker, IntegerPicker lengthPicker,
						  IntegerPicker agePicker, CheckBox allBox, CheckBox sizeBox, CheckBox lengthBox, CheckBox ageBox) {
		this.activity = activity;
		this.sizePicker = sizePicker;
		this.lengthPicker = lengthPicker;
		this.agePicker = agePicker;
		this.allBox = allBox;
		this.sizeBox = sizeBox;
		this.lengthBox = lengthBox;
		this.ageBox = ageBox;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The picker's age is in days.
		long oldest = System.currentTimeMillis() - agePicker.getValue() * 86400000L;
		ArrayList<File> files = new ArrayList<>();
		for (File file : activity.trackFiles) {
			if (file.getName().equals(activity.currentTrackName))
				continue;
			TrackFile track = new TrackInfoReader(this, file);
			track.read();
			Location start = track.getStartLocation();
			if (allBox.isChecked()
					|| (sizeBox.isChecked() && file.length() < sizePicker.getValue() * 1024L)
					|| (lengthBox.isChecked() && track.getDistance() < lengthPicker.getValue() * 1000.0)
					|| (ageBox.isChecked() && start != null && start.getTime() < oldest))
				files.add(file);
		}
		boolean trash = activity.currentDir == activity.trashDir;
		String title = trash ? activity.delete_permanently_label : activity.move_to_trash_label;
		if (files.isEmpty())
			activity.showErrorDialog(title, activity.nothing_to_do_msg);
		else
			activity.deleteOrMoveMany(files, trash ? null : activity.trashDir, title);
	}
}
