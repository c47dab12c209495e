/*
 * Mirrors a lap seek bar's progress into a text view while it moves; touch start and stop do
 * nothing, and no config value is written here.
 */
package com.cyratia.stracks;

import android.widget.SeekBar;
import android.widget.TextView;

class LapSeekListener implements SeekBar.OnSeekBarChangeListener
	{
	final sTracksConfig config;
	final TextView view;
	
	LapSeekListener(sTracksConfig config, TextView view)
		{ this.config = config; this.view = view; }
	
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
		// %3d pads to three characters, so 5 shows as "  5" and 120 as "120".
		view.setText(config.format("%3d", progress));
		}
	
	public void onStartTrackingTouch(SeekBar seekBar)
		{ }
	
	public void onStopTrackingTouch(SeekBar seekBar)
		{ }
	}
