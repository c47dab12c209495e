/*
 * Runnable that shows a short toast with the captured message in the player's context; GpsService
 * posts it to the player's handler.
 */
package com.cyratia.service;

import android.widget.Toast;

class ShowPlayerToastRunnable implements Runnable
{
	final GpsPlayer player;
	final String message;

	ShowPlayerToastRunnable(GpsPlayer player, String message)
	{
		this.player = player;
		this.message = message;
	}

	@Override
	public void run()
	{
		Toast.makeText(player.context, message, Toast.LENGTH_SHORT).show();
	}
}
