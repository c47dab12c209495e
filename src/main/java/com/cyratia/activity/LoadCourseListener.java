package com.cyratia.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import dialogs.DialogBuilder;

/**
 * Outside courses mode, the track is copied into coursesDir as name.trk with its first line
 * replaced. The result points at the file that ends up chosen; a copy that fails returns none.
 */
class LoadCourseListener implements DialogInterface.OnClickListener {

	final TrackListActivity activity;
	final EditText editText;
	final File file;
    final DialogBuilder dialog;

	LoadCourseListener(TrackListActivity activity, File file, EditText editText, DialogBuilder dialog) {
		this.activity = activity;
		this.file = file;
		this.editText = editText;
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		File	file = this.file;

		if (!activity.coursesMode) {

			String
				name = editText.getText().toString(),
				trackName = name + ".trk";

			file = new File(activity.coursesDir, trackName);

			// Append is false, so an existing file with the same name is overwritten.
			try (BufferedReader reader = new BufferedReader(new FileReader(this.file));
				 BufferedWriter writer = new BufferedWriter(new FileWriter(file, false))) {

				// the header line is replaced by the new name
				String header = reader.readLine();
				// The new header is "T" followed by the entered name.
				writer.write(name != null ? "T" + name : header);
				writer.newLine();

				while (true) {
					String line = reader.readLine();
					if (line == null)
						break;
					writer.write(line);
					writer.newLine();
				}
			}
			catch (Exception e) {
				// A copy that failed is not returned: the error is shown and the list stays.
				this.dialog.dismiss();
				activity.showErrorDialog(name, e.getMessage());
				return;
			}
		}

		this.dialog.dismiss();

		Intent
			result = new Intent();

		// The caller receives the file path and the "extra_course" flag set to "1".
		result.putExtra("extra_file_path", file.getAbsolutePath());
		result.putExtra("extra_course", "1");
		activity.setResult(Activity.RESULT_OK, result);
		activity.finish();
	}
}
