package com.cyratia.stracks;

import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Config entry that opens the recording dialog for auto-start and auto-lap settings.
 */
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
		TextView labelView = (TextView)view.findViewById(R.id.recording_label_39);
		labelView.setText("Auto-Start");
		labelView.setFocusableInTouchMode(true);
		labelView.requestFocus();

		labelView = (TextView)view.findViewById(R.id.recording_label_26);
		labelView.setText(config.autoStartText);
		
		CheckBox box = dialog.getCheckBox(R.id.recording_check_39);
		box.setText("");
		box.setChecked(config.autoStart);
		
		labelView = (TextView)view.findViewById(R.id.recording_label_17);
		labelView.setText("Auto-Laps");
		labelView.requestFocus();
		
		TextView lapView = (TextView)view.findViewById(R.id.recording_field_time);
		lapView.setText(config.format("%3d", config.lapMinutes));
		// lapMode 1 enables the minute controls and 2 enables the distance controls. Any other
		// value leaves both disabled.
		lapView.setEnabled(config.lapMode == 1);
		TextView distanceView = (TextView)view.findViewById(R.id.recording_field_dist);
		distanceView.setText(config.format("%3d", config.lapKilometers));
		distanceView.setEnabled(config.lapMode == 2);
		
		
		SeekBar seekBar = (SeekBar)view.findViewById(R.id.recording_seek_time);
		seekBar.setEnabled(config.lapMode == 1);
		// The minute bar runs 0 to 120 and the distance bar 0 to 50. Progress is the value itself
		// with no offset.
		seekBar.setMax(120);
		seekBar.setProgress(config.lapMinutes);
		seekBar.setOnSeekBarChangeListener(new LapSeekListener(config, lapView));
		SeekBar distanceBar = (SeekBar)view.findViewById(R.id.recording_seek_dist);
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

		// Each check listener gets the other box, its own bar and field first, then the other
		// pair.
		minuteCheck.setOnCheckedChangeListener(new MinuteCheckListener(config,
				kmCheck, seekBar, lapView, distanceBar, distanceView));
		kmCheck.setOnCheckedChangeListener(new MinuteCheckListener(config,
				minuteCheck, distanceBar, distanceView, seekBar, lapView));
		
		dialog.setDismissListener(new ConfigDismissListener(config));
		
		// The OK listener gets the auto-start box, both lap checks and both bars to read their
		// state.
		dialog.setPositiveButton(config.okLabel, new ResetHrvClickListener(config,
				box, minuteCheck, kmCheck, seekBar,
				distanceBar));
		dialog.setNegativeButton(config.cancelLabel, null);

		dialog.show();
		}
	}
