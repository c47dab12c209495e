/*
 * Shows the given message as a short toast with GpsService as its context; it is meant to be
 * posted to a looper thread.
 */
package com.cyratia.service;

import android.widget.Toast;

class ShowGpsToastRunnable implements Runnable
{
	final GpsService service;
	final String message;

	ShowGpsToastRunnable(GpsService service, String message)
	{
		this.service = service;
		this.message = message;
	}

	@Override
	public void run()
	{
		Toast.makeText(service, message, Toast.LENGTH_SHORT).show();
	}
}
