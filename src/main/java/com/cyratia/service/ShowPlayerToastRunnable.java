package com.cyratia.service;

import android.widget.Toast;

class ShowPlayerToastRunnable implements Runnable
{
	final GpsPlayer service;
	final String message;

	ShowPlayerToastRunnable(GpsPlayer service, String message)
	{
		this.service = service;
		this.message = message;
	}

	@Override
	public void run()
	{
		Toast.makeText(service.context, message, Toast.LENGTH_SHORT).show();
	}
}
