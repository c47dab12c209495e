/*
 * Tests GpsService's track replay by calling onStartCommand directly with the extras of a "play"
 * command. The first test writes a three-point track and sends the player's test-provider fixes
 * into a GPS listener. It waits until the player's working file is gone, then checks the timing,
 * the number of fixes and the last fix, and sends "stop". The second test refuses the
 * mock-location app op and expects a toast and a self-stop.
 */
package com.cyratia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import track.TrackFileWriter;

/** GpsService as PlaybackDialogListener starts it: "play" with a track file, then "stop". */
@RunWith(RobolectricTestRunner.class)
public class GpsServiceTest
{
	Application app;
	GpsService service;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// Fine location is granted before the service is built, so the permission is already in
		// place when create() runs.
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		service = Robolectric.buildService(GpsService.class).create().get();
	}

	/**
	 * Sets the mock-location app op for this app's uid. MODE_ALLOWED lets the replay run;
	 * MODE_ERRORED drives the refusal test.
	 */
	void mockLocation(int mode)
	{
		shadowOf((AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE))
			.setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.getPackageName(), mode);
	}

	void play(File file)
	{
		// Start id 1. Speed 10 and skip true are the replay options that the timing trace in the
		// first test depends on.
		service.onStartCommand(new Intent(app, GpsService.class).putExtra("cmd", "play")
			.putExtra("file", file.getPath()).putExtra("speed", 10.0f).putExtra("skip", true), 0, 1);
	}

	@Test
	public void replaysTrackAsMockLocationsSkippingBreaks() throws Exception
	{
		// The service is already in the foreground after create(), before any command arrives.
		assertEquals(9662, shadowOf(service).getLastForegroundNotificationId());
		File trk = new File(app.getFilesDir(), "ride.trk");
		TrackFileWriter writer = new TrackFileWriter(trk);
		writer.writeHeader("ride", null, null);
		long t = 1700000000000L;
		// 10 s, then a 10 min break: at 10 x one second, then the 2 s cut
		writer.addPoint(0, t, 11.0, 48.0, 500, 5, 5, 0, 0, 0, 0);
		writer.addPoint(0, t + 10000, 11.001, 48.0, 501, 5, 5, 0, 0, 0, 0);
		writer.addPoint(0, t + 610000, 11.002, 48.0, 502, 5, 5, 0, 0, 0, 0);
		writer.close();

		LocationManager lm = (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
		List<Location> fixes = new ArrayList<>();
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, fixes::add, Looper.getMainLooper());
		// the host's part: what goes to the test provider reaches the listeners
		service.player.locationManager = new LocationManager(app, ReflectionHelpers.createNullProxy(ILocationManager.class)) {
			@Override
			public void setTestProviderLocation(String provider, Location location) {
				shadowOf(lm).simulateLocation(location);
			}
		};

		mockLocation(AppOpsManager.MODE_ALLOWED);
		play(trk);
		// The player replays from its own working file, which exists during playback and is gone
		// once playback ends. The test uses that as its end signal.
		File working = service.player.trackFile;
		assertTrue(working.exists());
		// Polls every 100 ms for up to 10 s. The check of under 6000 ms allows about 1 s for the
		// 10 s gap plus the 2 s cut. An uncut 600 s break would take 60 s even at speed 10.
		long start = System.currentTimeMillis();
		while (working.exists() && System.currentTimeMillis() - start < 10000) Thread.sleep(100);
		assertFalse(working.exists());
		assertTrue(System.currentTimeMillis() - start < 6000);
		// The listener was registered on the main looper, so queued fixes are delivered only once
		// that looper is idled.
		ShadowLooper.idleMainLooper();
		// One fix per track point; the third carries the last point's longitude and altitude.
		assertEquals(3, fixes.size());
		Location last = fixes.get(2);
		assertEquals(11.002, last.getLongitude(), 1e-6);
		assertEquals(502, last.getAltitude(), 0.1);

		service.onStartCommand(new Intent(app, GpsService.class).putExtra("cmd", "stop"), 0, 2);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void withoutMockPermissionSaysSoAndStops()
	{
		mockLocation(AppOpsManager.MODE_ERRORED);
		play(new File(app.getFilesDir(), "ride.trk"));
		// The track file is never written in this test. Idling delivers the toast the service
		// posted.
		ShadowLooper.idleMainLooper();
		assertEquals("Mock Location not enabled", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
