/*
 * Robolectric tests that drive DataService through preferences, start commands, simulated GPS
 * fixes, sensors and broadcasts. setUp opens a preference editor, each test adds its settings, and
 * start() commits them and creates the service. cmd then delivers intents with a "cmd" extra and
 * up to two parameters, and fix/fixAt simulate a location and advance the main looper one second
 * so the service's timer runs. Results are read from the broadcast intents the application
 * recorded, from files under the gps, log and server folders, and from service fields. AntRadio's
 * static calls add sensors, send readings and record requests.
 */
package com.cyratia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowTextToSpeech;

import antplus.AntRadio;
import geo.Waypoint;
import track.TrackFileWriter;
import vendorserver.VendorServer;

/** DataService driven as the app drives it: start intents with "cmd", GPS fixes, broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class DataServiceTest
{
	Application app;
	File gpsDir;
	/**
	 * Nothing in this editor is written until start() commits it, so every preference must be put
	 * before start.
	 */
	SharedPreferences.Editor prefs;
	DataService service;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// Fine location is granted so the service may take the simulated fixes.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		gpsDir = new File(app.getFilesDir(), "gps");
		gpsDir.mkdirs();
		new File(app.getFilesDir(), "log").mkdirs();
		// SRTM altitude starts off; only the altitude test turns it on.
		prefs = app.getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE).edit()
			.putBoolean("use_srtm3_altitude", false);
	}

	DataService start()
	{
		prefs.commit();
		// Only onCreate runs here; every command goes through cmd.
		service = Robolectric.buildService(DataService.class).create().get();
		return service;
	}

	void cmd(String cmd, String param1, String param2)
	{
		Intent intent = new Intent(app, DataService.class).putExtra("cmd", cmd);
		if (param1 != null) intent.putExtra("param1", param1);
		if (param2 != null) intent.putExtra("param2", param2);
		// Each command uses flags 0 and start id 1.
		service.onStartCommand(intent, 0, 1);
	}

	/** A GPS fix some metres north of 48 N 11 E, then one second of the service's timer. */
	void fix(double metresNorth, double alt, float speed)
	{
		Location l = new Location(LocationManager.GPS_PROVIDER);
		// 111195 m per degree of latitude: 100 m north gives 48.0 + 0.000899.
		l.setLatitude(48.0 + metresNorth / 111195.0);
		l.setLongitude(11.0);
		l.setAltitude(alt);
		l.setSpeed(speed);
		l.setAccuracy(4);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager)app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// One second on the main looper lets the service's timer handle the fix.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	List<Intent> broadcasts(String action)
	{
		List<Intent> list = new ArrayList<>();
		// The shadow keeps every broadcast since the application started, including those from a
		// service instance that was destroyed earlier in the same test.
		for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) list.add(i);
		return list;
	}

	Intent last(String action)
	{
		List<Intent> list = broadcasts(action);
		// Throws if no broadcast with this action was sent.
		return list.get(list.size() - 1);
	}

	/** The device messages as "device id msg val". */
	List<String> deviceMessages()
	{
		List<String> list = new ArrayList<>();
		for (Intent i : broadcasts("STRACKS_UPDATE_DEVICE_MESSAGE"))
			list.add(i.getStringExtra("device") + " " + i.getIntExtra("id", 0) + " " + i.getStringExtra("msg") + " " + i.getStringExtra("val"));
		return list;
	}

	@Test
	public void recordsTrackAndReloadsAfterRestart() throws Exception
	{
		start();
		assertEquals(9660, shadowOf(service).getLastForegroundNotificationId());
		// This fix before begin becomes the start point; the five fixes after start climb 501 to
		// 505 m.
		fix(0, 500, 5);
		cmd("begin", "2024-05-01-10-00", null);
		cmd("start", null, null);
		for (int i = 1; i <= 5; i++) fix(20 * i, 500 + i, 5);
		cmd("lap", null, null);
		cmd("stop", null, null);

		Intent point = last("STRACKS_UPDATE_TRACKPOINT");
		assertEquals(48.0 + 100 / 111195.0, point.getDoubleExtra("lat", 0), 1e-6);
		assertEquals(11.0, point.getDoubleExtra("lon", 0), 1e-6);
		assertEquals(5.0f, point.getFloatExtra("spd", 0), 0.01f);
		assertEquals(505.0, point.getDoubleExtra("alt", 0), 0.01);
		// 502.5 is the mean of the six fix altitudes 500 to 505.
		assertEquals(502.5, point.getDoubleExtra("gps_alt", 0), 0.01);
		Intent status = last("STRACKS_UPDATE_PROVIDER");
		assertEquals("moving", status.getStringExtra("state"));
		// Fixes from 20 m to 100 m north after start cover 80 m.
		assertEquals(80.0, status.getDoubleExtra("dist", 0), 1.0);

		File current = new File(gpsDir, "current_track.gps");
		List<String> lines = Files.readAllLines(current.toPath());
		assertEquals("2024-05-01-10-00", lines.get(0));
		assertEquals("gps:enabled", lines.get(1));
		assertTrue(lines.contains("#lap"));
		assertTrue(lines.get(lines.size() - 1).startsWith("#stop "));

		// a restarted service reloads the open track and goes on writing it
		service.onDestroy();
		// The new instance reloads current_track.gps; its 80 m plus the 20 m to the fix at 120 m
		// gives 100 m.
		start();
		assertEquals(80.0, last("STRACKS_UPDATE_PROVIDER").getDoubleExtra("dist", 0), 1.0);
		fix(120, 506, 5);
		assertEquals(100.0, last("STRACKS_UPDATE_PROVIDER").getDoubleExtra("dist", 0), 1.0);

		// finish saves the track under its begin name with a matching .log, removes the current
		// file, and broadcasts the stopped state.
		cmd("finish", null, null);
		assertFalse(current.exists());
		List<String> saved = Files.readAllLines(new File(gpsDir, "2024-05-01-10-00.gps").toPath());
		assertTrue(saved.size() > lines.size());
		assertTrue(new File(gpsDir, "2024-05-01-10-00.log").exists());
		assertEquals("stopped", last("STRACKS_UPDATE_PROVIDER").getStringExtra("state"));
	}

	@Test
	public void timeLapsAndDistanceMarkCountFromTrackStart() throws Exception
	{
		prefs.putInt("lap_auto_mode", 1).putInt("lap_auto_time", 1)
			.putInt("distance_notify_interval", 1).putString("sound_uri9", "tts");
		// The reloaded track begins 200 s ago, with six points 30 s and 0.003 degrees of longitude
		// apart.
		long t0 = System.currentTimeMillis() - 200000;
		try (FileWriter w = new FileWriter(new File(gpsDir, "current_track.gps"))) {
			w.write(new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(t0) + "\ngps:enabled\n");
			for (int i = 0; i <= 5; i++)
				w.write(String.format(Locale.US, "%d %.6f 48.0 500.0 4.0 500.0 0.0 0.0 5.00 0.0 -1 -1\n",
					t0 + 30000L * i, 11.0 + i * 0.003));
		}
		start();
		// The first trackpoint broadcast after reload already carries lap 3.
		assertEquals(3, broadcasts("STRACKS_UPDATE_TRACKPOINT").get(0).getIntExtra("lap", -1));
		// 1116 m reloaded: the next distance mark is 2 km, so nothing is said yet
		fixAt(0, 5 * 0.003 * 74403, 500);
		assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// a new track's first time lap comes a lap time after its begin
		cmd("begin", "2024-05-01-10-00", null);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// One second after a new begin no lap is reported yet.
		assertFalse(last("STRACKS_UPDATE_TRACKPOINT").hasExtra("lap"));
	}

	@Test
	public void antSensorsReachTheBroadcast() throws Exception
	{
		// AntRadio state is static, so it is reset before sensors are added.
		AntRadio.reset();
		AntRadio.putSensor("hrate", 4711);
		// A saved connect name makes the service connect this heart rate sensor at start.
		prefs.putString("hrate_connect_name", "4711");
		start();
		assertTrue(deviceMessages().contains("hrate 4711 connected TRACKING"));

		cmd("ant_start", "power", null);
		AntRadio.putSensor("power", 12);
		assertTrue(deviceMessages().contains("power 12 device FOUND"));
		cmd("ant_connect", "power", "12");
		AntRadio.putSensor("cadence", 33);
		cmd("ant_connect", "cadence", "33");

		// The 1500 ms interval is counted as the one artefact; the other five (mean 1012) give a
		// population SDNN of sqrt(3080 / 5) = 24.82, their successive differences 10, −20, 70, −60
		// give RMSSD sqrt(9000 / 4) = 47.43, and two of those four exceed 50 ms, so pNN50 is 50.
		for (int rr : new int[] { 1000, 1010, 990, 1500, 1060, 1000 })
			AntRadio.send("hrate", 4711, "heart_rate", 60, rr);
		AntRadio.send("power", 12, "power", 250.4f);
		AntRadio.send("cadence", 33, "cadence", 90);
		// The two speed readings differ by 50 in their second value (1050 − 1000), which is the
		// dst of 50.
		AntRadio.send("cadence", 33, "speed", 10, 1000);
		AntRadio.send("cadence", 33, "speed", 10, 1050);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent point = last("STRACKS_UPDATE_TRACKPOINT");
		assertEquals(60, point.getIntExtra("hrt", 0));
		assertEquals(250, point.getIntExtra("pwr", 0));
		assertEquals(90f, point.getFloatExtra("cad", 0), 0.01f);
		assertEquals(10f, point.getFloatExtra("sensor_spd", 0), 0.01f);
		assertEquals(50f, point.getFloatExtra("dst", 0), 0.01f);
		assertEquals(1, point.getIntExtra("artefacts", 0));
		assertEquals(24.82f, point.getFloatExtra("sdnn", 0), 0.01f);
		assertEquals(47.43f, point.getFloatExtra("rmssd", 0), 0.01f);
		assertEquals(50f, point.getFloatExtra("pnn50", 0), 0.01f);

		cmd("ant_pwr_calibrate", null, null);
		cmd("ant_pwr_auto_zero", null, null);
		// The two power commands must reach the radio as requests, in this order.
		assertEquals(List.of("power 12 calibrate", "power 12 auto_zero_on"), AntRadio.requests());
		AntRadio.send("power", 12, "calibration", 512);
		AntRadio.removeSensor("hrate", 4711);
		cmd("ant_disconnect", "power", null);
		cmd("ant_stop", "all", null);
		List<String> messages = deviceMessages();
		assertTrue(messages.contains("power 12 calibration 512"));
		assertTrue(messages.contains("hrate 4711 state DEAD"));
		assertTrue(messages.contains("power 12 disconnected "));
		assertTrue(messages.contains("cadence 33 stopped user"));

		// a restart forgets the sensors and scans again 2 s later
		cmd("ant_restart", "disconnect", null);
		// Only messages after the restart are searched, since cadence 33 was already found
		// earlier.
		int before = deviceMessages().size();
		Thread.sleep(2500);
		assertTrue(deviceMessages().subList(before, deviceMessages().size()).contains("cadence 33 device FOUND"));
	}

	/** A fix at metres north and east of 48 N 11 E, then one second of the service's timer. */
	void fixAt(double north, double east, double alt)
	{
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(48.0 + north / 111195.0);
		// About 74403 m per degree of longitude at 48 N (111195 × cos 48°).
		l.setLongitude(11.0 + east / 74403.0);
		l.setAltitude(alt);
		l.setAccuracy(4);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager)app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** The engine's part: the last TextToSpeech comes up, then what it was asked to say. */
	String spoken()
	{
		// The init callback is fired with SUCCESS before the last spoken text is read.
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return tts.getLastSpokenText();
	}

	String serviceLog() throws Exception
	{
		return new String(Files.readAllBytes(new File(app.getFilesDir(), "log/service_log.txt").toPath()));
	}

	@Test
	public void altitudeFromGpsSrtm3AndBarometer() throws Exception
	{
		File srtm = new File(app.getFilesDir(), "srtm3");
		srtm.mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(srtm, "N48E011.hgt.zip")))) {
			zip.putNextEntry(new ZipEntry("N48E011.hgt"));
			// 1201 rows of 1201 big-endian 16-bit samples, each 600, so every point of the N48E011
			// tile reads 600 m.
			byte[] row = new byte[1201 * 2];
			for (int i = 0; i < row.length; i += 2) { row[i] = 600 >> 8; row[i + 1] = (byte)(600 & 0xff); }
			for (int i = 0; i < 1201; i++) zip.write(row);
		}
		SensorManager sensors = (SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
		// The pressure sensor must exist before start so the service can register for it.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
		prefs.putBoolean("use_srtm3_altitude", true);
		start();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
			sensors.getDefaultSensor(Sensor.TYPE_PRESSURE), new float[] { 950f }).build());

		fixAt(0, 0, 520);
		fixAt(0, 0, 530);
		Intent point = last("STRACKS_UPDATE_TRACKPOINT");
		// 525 is the mean of the GPS altitudes 520 and 530, while the barometric altitude matches
		// the 600 m terrain height.
		assertEquals(525.0, point.getDoubleExtra("gps_alt", 0), 0.01);
		assertEquals(600.0, point.getDoubleExtra("srtm3_alt", 0), 0.01);
		assertEquals(600.0, point.getDoubleExtra("baro_alt", 0), 0.01);
		assertEquals(950f, point.getFloatExtra("prs", 0), 0.01f);

		// Calibrating to 700 m moves the barometric altitude there at the next fix.
		cmd("baro_calibrate", "700", null);
		fixAt(0, 0, 530);
		assertEquals(700.0, last("STRACKS_UPDATE_TRACKPOINT").getDoubleExtra("baro_alt", 0), 0.01);
		assertEquals(2, last("STRACKS_UPDATE_TRACKPOINT").getIntExtra("cali", 0));
	}

	@Test
	public void homeDistanceAndCourseFollowing() throws Exception
	{
		File waypoints = new File(app.getFilesDir(), "WayPoints");
		waypoints.mkdirs();
		// Home lies at the origin, so a fix 150 m north is 150 m from home.
		new Waypoint("Home", "2024-05-01", "10:00:00", 11.0, 48.0, 500).write(new File(waypoints, "Home.wpt"));
		TrackFileWriter course = new TrackFileWriter(new File(app.getFilesDir(), "current_course.trk"));
		course.writeHeader("Loop", null, null);
		for (int i = 0; i < 4; i++)
			course.addPoint(0, 1700000000000L + i * 60000, 11.0, 48.0 + i * 100 / 111195.0, 500, 5, 5, 100 * i, 10 * i, 0, 0);
		course.close();
		prefs.putString("sound_uri14", "tts").putString("sound_uri15", "beep");
		start();
		Thread.sleep(500);
		cmd("load_current_course", null, null);

		fixAt(150, 0, 500);
		Intent point = last("STRACKS_UPDATE_TRACKPOINT");
		assertEquals(150.0, point.getDoubleExtra("home_dist", 0), 1.0);
		assertTrue(point.getBooleanExtra("crs_on_track", false));
		// 150 m north lies on the course midway between points 1 and 2, so either may be the
		// closest, and distance and ascent follow that index.
		assertEquals(0.0, point.getDoubleExtra("crs_closest_dst", -1), 5.0);
		int index = point.getIntExtra("crs_index", -1);
		assertTrue(index == 1 || index == 2);
		assertEquals(100.0 * index, point.getDoubleExtra("crs_dst", -1), 0.01);
		assertEquals(10.0 * index, point.getDoubleExtra("crs_asc", -1), 0.01);
		assertEquals("Course found", spoken());

		// Four fixes 500 m east of the course must mark it lost and write COURSE LOST to the log.
		for (int i = 0; i < 4; i++) fixAt(150, 500, 500);
		assertFalse(last("STRACKS_UPDATE_TRACKPOINT").getBooleanExtra("crs_on_track", true));
		assertTrue(serviceLog().contains("COURSE LOST"));

		// a course file that is gone loads no course
		new File(app.getFilesDir(), "current_course.trk").delete();
		// With the file gone, a reload leaves no course, and the broadcast carries no course
		// index.
		cmd("load_current_course", null, null);
		fixAt(150, 500, 500);
		assertFalse(last("STRACKS_UPDATE_TRACKPOINT").hasExtra("crs_index"));
	}

	@Test
	public void soundsAlarmsAndSpeech() throws Exception
	{
		AntRadio.reset();
		AntRadio.putSensor("hrate", 7);
		prefs.putString("hrate_connect_name", "7").putInt("user_hrate_limit", 150)
			.putFloat("ascent_eps", 0.4f).putInt("ascent_notify_interval", 10)
			.putString("sound_uri8", "beep").putString("sound_uri10", "tts")
			.putString("sound_uri7", "cowbell");
		start();
		fix(0, 500, 5);
		cmd("begin", "2024-05-01-11-00", null);
		// Heart rate 160 is above the limit of 150, and each of the four fixes climbs 8 m with an
		// ascent notice every 10 m; the log must name sounds 8 and 7, and speech says "10 Meters".
		AntRadio.send("hrate", 7, "heart_rate", 160);
		for (int i = 1; i <= 4; i++) fix(20 * i, 500 + 8 * i, 5);
		cmd("lap", null, null);
		String log = serviceLog();
		assertTrue(log.contains("play_sound i = 8"));
		assertTrue(log.contains("play_sound i = 7"));
		assertEquals("10 Meters", spoken());

		cmd("speak", "Hello", "World");
		// The second parameter is the text that is spoken.
		assertEquals("World", spoken());
	}

	@Test
	public void settingsGpsSwitchAndShutdown() throws Exception
	{
		start();
		// Settings arrive as ';'-separated key=value pairs; the ascent limits are space-separated
		// numbers.
		cmd("update_config", "accuracy_filter=10;user=anna;ascent_limits=10 20 30", null);
		fixAt(10, 0, 500);
		fixAt(20, 0, 500);
		// A fix with accuracy 4 passes the accuracy filter of 10.
		assertEquals(4f, last("STRACKS_UPDATE_TRACKPOINT").getFloatExtra("acc", 0), 0.01f);
		assertEquals(10.0, service.ascentLimits[0], 0);
		assertEquals("anna", service.userName);

		cmd("gps", "disable", null);
		cmd("begin", "2024-05-01-12-00", null);
		// With GPS disabled, the second line of a new track file records it.
		assertEquals("gps:disabled", Files.readAllLines(new File(gpsDir, "current_track.gps").toPath()).get(1));
		cmd("gps", "enable", null);
		assertTrue(service.gpsEnabled);

		// exit saves the open track as stopped_track.gps and stops the service itself.
		cmd("exit", null, null);
		assertTrue(new File(gpsDir, "stopped_track.gps").exists());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void liveTrackingReachesTheServerWhileLoggedIn() throws Exception
	{
		VendorServer server = new VendorServer(new File(app.getFilesDir(), "server"), 0, 0, 0);
		prefs.putString("server_host", "127.0.0.1").putBoolean("live_tracking", true);
		start();
		// The port is set after start, to the server's line port.
		service.port = server.linePort();
		ConnectivityManager cm = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
		shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
		// A Wi-Fi capability plus the connectivity broadcast make the service see a network before
		// login.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		cmd("login", "anna", null);

		File live = new File(app.getFilesDir(), "server/live/anna.txt");
		fix(0, 500, 5);                                  // the first point is sent as a begin
		// Waits up to 5 s for the begin line to be sent.
		for (int i = 0; i < 50 && !service.trackingSent; i++) Thread.sleep(100);
		fix(40, 500, 5);                                 // 40 m: sent
		fix(45, 500, 5);                                 // 5 m in 1 s: not sent
		cmd("logout", null, null);
		fix(100, 500, 5);
		// Waits so a point sent after logout would have reached the file before the server stops.
		Thread.sleep(1000);
		server.stop();
		List<String> lines = Files.readAllLines(live.toPath());
		assertEquals(2, lines.size());
		assertTrue(lines.get(0).startsWith("anna ") && lines.get(0).contains(" trk_begin"));
		// Only the begin and the 40 m point arrive; 40 / 111195 gives latitude 48.000360.
		assertTrue(lines.get(1).matches("anna \\S+ point \\d+ 11\\.000000 48\\.000360 500\\.0 .*"));
	}
}
