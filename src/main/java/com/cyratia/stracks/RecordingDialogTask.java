/*
 * Builds and shows the recording settings dialog, which has an auto-start check box and auto-lap
 * settings by minutes or by kilometers. Each lap mode has a check box, a seek bar and a text
 * field; the field and bar are enabled, and the box checked, only when config.lapMode selects that
 * mode (1 for minutes, 2 for kilometers). Check box listeners link the two modes, the seek bars
 * mirror their values into the fields, and the OK button hands the widgets to a save listener,
 * while cancel has no listener.
 */
package com.cyratia.stracks;

import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

class RecordingDialogTask extends sTracksConfig.ConfigEntry
	{
	final sTracksConfig config;
	
	RecordingDialogTask(sTracksConfig c, String label)
		{ c.super(label); config = c; }
	
	@Override
	public void run()
		{
		dialogs.DialogBuilder dialog = new dialogs.DialogBuilder(config);
		dialog.setStyle(2131558411);
		dialog.setTitle(config.recordingTitle);
		
		config.setHelpPage(dialog, "recording.html");
		
		View view = dialog.setLayout(R.layout.recording);
		TextView labelView = view.findViewById(R.id.recording_label_39);
		labelView.setText("Auto-Start");
		labelView.setFocusableInTouchMode(true);
		labelView.requestFocus();

		labelView = view.findViewById(R.id.recording_label_26);
		labelView.setText(config.autoStartText);
		
		CheckBox autoStartBox = dialog.getCheckBox(R.id.recording_check_39);
		autoStartBox.setText("");
		autoStartBox.setChecked(config.autoStart);
		
		labelView = view.findViewById(R.id.recording_label_17);
		labelView.setText("Auto-Laps");
		labelView.requestFocus();
		
		TextView minuteView = view.findViewById(R.id.recording_field_time);
		minuteView.setText(config.format("%3d", config.lapMinutes));
		// A lapMode other than 1 or 2 leaves both fields and bars disabled and both boxes
		// unchecked.
		minuteView.setEnabled(config.lapMode == 1);
		TextView distanceView = view.findViewById(R.id.recording_field_dist);
		distanceView.setText(config.format("%3d", config.lapKilometers));
		distanceView.setEnabled(config.lapMode == 2);
		
		
		SeekBar minuteBar = view.findViewById(R.id.recording_seek_time);
		minuteBar.setEnabled(config.lapMode == 1);
		// The ranges are 0 to 120 minutes and 0 to 50 km. The maximum is set before the progress
		// because a seek bar clamps progress to its current maximum, which would cut 110 minutes
		// down under the default maximum of 100.
		minuteBar.setMax(120);
		minuteBar.setProgress(config.lapMinutes);
		minuteBar.setOnSeekBarChangeListener(new LapSeekListener(config, minuteView));
		SeekBar distanceBar = view.findViewById(R.id.recording_seek_dist);
		distanceBar.setEnabled(config.lapMode == 2);
		distanceBar.setMax(50);
		distanceBar.setProgress(config.lapKilometers);
		distanceBar.setOnSeekBarChangeListener(new LapSeekListener(config, distanceView));

		CheckBox minuteCheck = dialog.getCheckBox(R.id.recording_check_time);
		minuteCheck.setText("   " + config.timeLabel + " (min)");
		minuteCheck.setChecked(config.lapMode == 1);
		CheckBox kmCheck = dialog.getCheckBox(R.id.recording_check_dist);
		kmCheck.setText("   " + config.distanceLabel + " (km)");
		kmCheck.setChecked(config.lapMode == 2);

		// One listener type serves both boxes with mirrored arguments: the other box, then this
		// mode's bar and field, then the other mode's bar and field.
		minuteCheck.setOnCheckedChangeListener(new LapCheckListener(config,
				kmCheck, minuteBar, minuteView, distanceBar, distanceView));
		kmCheck.setOnCheckedChangeListener(new LapCheckListener(config,
				minuteCheck, distanceBar, distanceView, minuteBar, minuteView));
		
		// When this dialog closes, config.currentDialog is cleared.
		dialog.setDismissListener(new ConfigDismissListener(config));
		
		// The save listener gets the widgets rather than their values, so it reads their state at
		// the moment OK is pressed.
		dialog.setPositiveButton(config.okLabel, new RecordingSaveClickListener(config,
				autoStartBox, minuteCheck, kmCheck, minuteBar,
				distanceBar));
		dialog.setNegativeButton(config.cancelLabel, null);

		dialog.show();
		}
	}
