package com.cyratia.service;

import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.util.ArrayList;

/**
 * Replays the player's track from its start index as "gps" test locations. The time between two
 * points is divided by the speed factor; a longer wait than the player's interval (a break) is cut
 * to that interval, and an interval of 0 keeps the breaks.
 */
class GpsPlayerTask extends Thread
{
	final GpsPlayer player;

	GpsPlayerTask(GpsPlayer player)
	{
		this.player = player;
	}

	@Override
	public void run()
	{
		final ArrayList<Location> points = new ArrayList<>();
		new track.TrackFile(player.trackFile) {
			@Override
			public boolean onPointRead(int cnt, Location loc, double dist, double speed, double ascent, int hrt, int pwr) {
				points.add(loc);
				return true;
			}
		}.read();
		player.log("GpsPlayer: " + points.size() + " points");

		long lastTime = 0;
		for (int i = player.startIndex; i < points.size() && !player.stopped; i++) {
			Location point = points.get(i);
			if (lastTime != 0) {
				long wait = (long)((point.getTime() - lastTime) / player.speed);
				if (player.interval > 0 && wait > player.interval) wait = player.interval;
				try { Thread.sleep(wait); }
				catch (InterruptedException e) { break; }
			}
			lastTime = point.getTime();
			if (player.stopped) break;

			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLongitude(point.getLongitude());
			location.setLatitude(point.getLatitude());
			location.setAltitude(point.getAltitude());
			location.setSpeed(point.getSpeed());
			location.setAccuracy(player.accuracy);
			location.setTime(System.currentTimeMillis());
			location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			try { player.locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, location); }
			catch (Exception e) { player.log(e.toString()); }
		}
		if (!player.stopped) player.handler.post(new ShowPlayerToastRunnable(player, "GPS-Player finished."));
		player.stopped = true;
		player.trackFile.delete();
	}
}
