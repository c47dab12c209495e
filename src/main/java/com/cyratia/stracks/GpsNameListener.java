package com.cyratia.stracks;

import android.content.DialogInterface;
import android.widget.EditText;

class GpsNameListener implements DialogInterface.OnClickListener
	{
	final sTracksDialog dialog;
	final EditText text;
	
	public void onClick(DialogInterface dialogInterface, int button)
		{
		// The current gpsSetting is passed along with the entered text.
		dialog.gpsSetting = dialog.parseNumber(text.getText(), dialog.gpsSetting);
		// Mode is set and "gps disable" is sent before the display is refreshed.
		dialog.gpsMode = 1;
		dialog.sendCommand("gps", "disable", null);
		dialog.updateDisplay();
		dialogInterface.dismiss();
		}
	
	GpsNameListener(sTracksDialog t, EditText field)
		{ dialog = t; text = field; }
	}
