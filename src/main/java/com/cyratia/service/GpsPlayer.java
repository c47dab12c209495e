package com.cyratia.service;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;

/**
 * GpsService's player state: the settings of the replay and its working copy of the track, which
 * exists while a replay runs.
 */
class GpsPlayer
{
	final Context context;
	final Handler handler = new Handler(Looper.getMainLooper());
	LocationManager locationManager;
	final File trackFile;

	int interval = 2000;
	float speed = 1.0f;
	int startIndex = 0;
	float accuracy = 5.0f;
	boolean stopped = true;
	GpsPlayerTask playerTask;

	GpsPlayer(Context context)
	{
		this.context = context;
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		trackFile = new File(context.getFilesDir(), "gps_player.trk");
	}

	void log(String text)
	{
		Log.v("GpsPlayer", text);
	}

	/**
	 * Ends the replay: the task stops at its next step, the working copy and the test provider go.
	 */
	void stop()
	{
		stopped = true;
		if (playerTask != null) playerTask.interrupt();
		trackFile.delete();
		try { locationManager.removeTestProvider(LocationManager.GPS_PROVIDER); }
		catch (Exception e) { log(e.toString()); }
	}
}
