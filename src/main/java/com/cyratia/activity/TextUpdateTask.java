package com.cyratia.activity;

import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import track.TrackFile;

/**
 * Posted to the UI handler. The constructor used fixes the mode: 0 offers an imported track for
 * saving, named after its start time; 1 gives a pressed button its normal look back; 2 shows the
 * text of the details dialog.
 */
class TextUpdateTask implements Runnable {

	final int mode;
	final Object target;
	final Object value;

	TextUpdateTask(TrackListActivity activity, File file) {
		mode = 0;
		target = activity;
		value = file;
	}

	TextUpdateTask(View.OnTouchListener listener, TextView button) {
		mode = 1;
		target = listener;
		value = button;
	}

	TextUpdateTask(TrackListActivity.TrackInfoTask task, String text) {
		mode = 2;
		target = task;
		value = text;
	}

	@Override
	public void run() {
		switch (mode) {
			case 0: {
				// A failed import leaves no file.
				File file = (File) value;
				if (!file.isFile())
					break;
				TrackFile track = new TrackFile(file);
				track.read();
				Location start = track.getStartLocation();
				String name = start == null ? file.getName().replace(".trk", "")
					: new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.US).format(new Date(start.getTime()));
				((TrackListActivity) target).editTrack(file, name);
				break;
			}
			case 1: {
				TextView button = (TextView) value;
				TrackListActivity activity = (TrackListActivity) button.getContext();
				if (button == activity.helpButton) {
					// the help button has the header's look
					button.setTextColor(-4144960);
					button.setBackground(activity.headerTitle.getBackground().getConstantState().newDrawable());
				}
				else {
					button.setTextColor(Color.rgb(224, 224, 224));
					button.setBackgroundColor(activity.tabBgColor);
				}
				break;
			}
			case 2:
				((TrackListActivity.TrackInfoTask) target).details.setText((String) value);
				break;
		}
	}
}
