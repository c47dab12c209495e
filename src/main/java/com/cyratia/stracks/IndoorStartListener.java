package com.cyratia.stracks;

import android.content.DialogInterface;
import android.widget.EditText;

class IndoorStartListener implements DialogInterface.OnClickListener
	{
	final sTracksDialog dialog;
	final EditText text;
	
	public void onClick(DialogInterface dialogInterface, int button)
		{
		// The current indoor speed is kept when the entered text is no number.
		dialog.indoorSpeed = dialog.parseNumber(text.getText(), dialog.indoorSpeed);
		// Mode is set and "gps disable" is sent before the display is refreshed.
		dialog.trackingMode = 1;
		dialog.sendCommand("gps", "disable", null);
		dialog.updateDisplay();
		dialog.startTrack();
		dialogInterface.dismiss();
		}
	
	IndoorStartListener(sTracksDialog dialog, EditText text)
		{ this.dialog = dialog; this.text = text; }
	}
