package com.cyratia.service;

import android.widget.Toast;

/**
 * Shows ProviderService's progress message; posted to the main looper.
 */
class ShowProviderToastRunnable implements Runnable
{
	final ProviderService service;
	final String message;

	ShowProviderToastRunnable(ProviderService service, String message)
	{
		this.service = service;
		this.message = message;
	}

	@Override
	public void run()
	{
		Toast.makeText(service.getBaseContext(), message, Toast.LENGTH_SHORT).show();
	}
}
