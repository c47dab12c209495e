/*
 * Runnable that builds a colored message dialog on the service's base context with the captured
 * text and the splash image, sets it to black and shows it.
 */
package com.cyratia.service;

import android.graphics.Color;

import com.cyratia.stracks.R;

class ShowColoredMessageRunnable implements Runnable
{
	final DataService service;
	final String text;

	ShowColoredMessageRunnable(DataService service, String text)
	{
		this.service  = service;
		this.text = text;
	}

	@Override
	public void run()
	{
		dialog.ColoredMessageBuilder dlg =
			new dialog.ColoredMessageBuilder(service.getBaseContext(), text, R.drawable.splash);
		dlg.setColor(Color.BLACK);
		dlg.show();
	}
}
