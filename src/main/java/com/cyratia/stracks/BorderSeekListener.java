/*
 * Tracks a seek bar for the panel border width: each move stores the new width in the config and
 * updates the label, and releasing the bar redraws every panel once.
 */
package com.cyratia.stracks;

import android.widget.SeekBar;
import android.widget.TextView;

class BorderSeekListener implements SeekBar.OnSeekBarChangeListener
	{
	final sTracksConfig config;
	final TextView view;
	
	public void onStartTrackingTouch(SeekBar bar)
		{ }

	public void onProgressChanged(SeekBar bar, int value, boolean user)
		{
		// Progress is offset by one, so progress 0 gives width 1 and progress 4 gives width 5.
		config.borderWidth = value + 1;
		
		view.setText(config.format(" %s  %d", "Border", config.borderWidth));
		}
	
	public void onStopTrackingTouch(SeekBar bar)
		{
		// Redrawing waits until the touch ends, so dragging does not redraw the panels at every
		// step.
		for (int n = 0; n < config.panels.length; n++)
			config.redrawPanel(n);
		}
	
	BorderSeekListener(sTracksConfig config, TextView view)
		{ this.config = config; this.view = view; }
	}
