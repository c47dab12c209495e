/*
 * Keeps location, NMEA, barometer, battery, network and sensor-device listeners running in a
 * foreground service, records a track to a text file and broadcasts the live values. The listeners
 * mostly store their newest value in fields. A one-second CountDownTimer tick built in onCreate
 * reads those fields, derives distance, breaks, ascent, laps, calibration and course position,
 * writes one record line, sends an STRACKS_UPDATE_TRACKPOINT broadcast and refreshes the
 * notification. Commands arrive as intents whose cmd, param1 and param2 extras onStartCommand
 * dispatches; begin opens current_track.gps and finish renames it after the track. When that file
 * still exists at onCreate, its lines are replayed to rebuild the totals and recording continues
 * by appending, while live tracking sends text lines to serverHost on background threads.
 */
package com.cyratia.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.location.OnNmeaMessageListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import ant.AntDeviceManager;
import model.ActivityModel;
import geo.LocationCorrector;
import geo.Waypoint;
import net.HttpClient;
import tasks.BackgroundTask;
import util.HtmlUtil;

import com.cyratia.stracks.R;
import com.cyratia.stracks.sTracksActivity;
import com.cyratia.stracks.sTracksRoot;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Nearly all state sits in package-private fields that the listeners, the timer tick,
 * onStartCommand and BackgroundTask threads read and write directly. The value -9999 marks a
 * missing altitude or distance throughout, and a non-null trackWriter is the test for whether a
 * track is being recorded.
 */
public class DataService extends Service {
	/**
	 * Version code scaled by 0.001, so a code of 1234 becomes 1.234; it is logged at startup and
	 * sent in every live-tracking message.
	 */
	public float appVersion;

	private LocationListener locationListener;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManagerCompat notificationManager;

	/**
	 * Subfolders of the app's private files directory, set in onCreate: track files go in gps, the
	 * service log in log, srtm tiles in srtm3 and waypoint files in WayPoints.
	 */
	File filesDir       = null;
	File gpsDir         = null;
	File waypointsDir   = null;
	File logDir         = null;
	File srtmDir        = null;

	/**
	 * Fallback for the srtm3_url preference in readConfig; srtmUrl is the value onCreate hands to
	 * the LocationCorrector, and update_config only changes this field.
	 */
	String defaultSrtmUrl = "xserver:srtm.example";
	String srtmUrl        = "xserver:srtm.example";
	LocationCorrector srtm = null;

	/**
	 * A currentTrackFile that exists at onCreate means a track was being recorded when the service
	 * last ended, which triggers the replay; finish renames it after the track and exit renames it
	 * to stopped_track.gps. serviceLogFile is copied next to each finished track.
	 */
	File currentTrackFile  = null;
	File currentCourseFile = null;
	File serviceLogFile    = null;

	/**
	 * trackName is the first line of the track file; shortTrackName keeps at most its first 16
	 * characters.
	 */
	String shortTrackName = "";
	String trackName      = "";
	/**
	 * Milliseconds since the epoch: now() at begin, or parsed back from the track name when a
	 * track is replayed.
	 */
	long   trackStartTime = 0;
	int    pointCount     = 0;
	double totalDistance;
	double[] ascent      = new double[3]; // [0:gps, 1:srtm3, 2:barometer]
	/**
	 * lastAscentAlt and lastAscentDist hold, per source, the reference altitude and the
	 * totalDistance at which it was taken; -9999 in lastAscentAlt means no reference yet, so the
	 * next updateAscent call only stores one.
	 */
	double[] lastAscentAlt  = new double[3];
	double[] lastAscentDist = new double[3];
	double[] descent = new double[3];

	Waypoint[] waypoints = null;
	/**
	 * gpsCount counts locations passed by the listener and replayed record lines; rmcInvalidCount
	 * counts consecutive RMC sentences with status V, and parseNmea turns GPS off at the fifth.
	 */
	int gpsCount = 0;
	int rmcInvalidCount = 0;
	/**
	 * Ticks spent waiting for an srtm altitude of the current location; after 10 the tick stops
	 * holding the location back.
	 */
	int srtmTries = 0;

	/**
	 * currentLocation is the newest accepted location, lastTrackLocation the last one that counted
	 * as movement, lastKnownLocation the provider's cached location at startup. The tick compares
	 * them by reference, which is how the cached startup location is recognised and kept out of
	 * waypoint search, averaging and calibration.
	 */
	Location currentLocation;
	Location lastTrackLocation;
	Location lastKnownLocation;

	Bitmap iconOff;
	Bitmap iconOn;
	int restartCount = 0;

	/**
	 * Built and started at the end of onCreate, cancelled first thing in onDestroy.
	 */
	CountDownTimer updateTimer = null;

	/**
	 * userName decides the status notification text; trackingName is the name sent to the tracking
	 * server and must be non-empty for uploads. trackingSent becomes true only after the server
	 * answers with ok or an empty reply, and logPoint sends trk_begin again until it does.
	 */
	String userName      = "";
	String trackingName  = "";
	boolean liveTracking = false;
	boolean mockProvider = false;
	boolean trackingSent = false;

	/**
	 * gpsOn is the last state announced by setGpsEnabled and picks the green or red icon;
	 * gpsEnabled is the user's choice and decides whether begin writes gps:enabled or
	 * gps:disabled.
	 */
	boolean gpsOn = false;
	boolean gpsEnabled = true;

	/**
	 * lapAutoMode 1 starts a lap every lapAutoTime minutes and 2 every lapAutoDist kilometres;
	 * with any other value laps come only from the lap command. readConfig replaces these initial
	 * values.
	 */
	int lapCount;
	int lapAutoTime = 60;  // minutes
	int lapAutoDist = 10;  // kilometers
	int lapAutoMode = 0;
	long lastLapTime;
	double lastLapDistance;
	boolean acousticSignals = true;

	/**
	 * logWriter is the service log, opened anew on each onCreate; trackWriter is the open current
	 * track file and is non-null only between begin or resume and finish.
	 */
	FileWriter   logWriter;
	FileWriter   trackWriter;
	BroadcastReceiver batteryReceiver;

	SharedPreferences prefs;
	/**
	 * Partial wake lock acquired in onCreate and released in onDestroy.
	 */
	PowerManager.WakeLock wakeLock;

	/**
	 * Place of the last calibration that had a location; calibrate skips a new one within 3 m of
	 * it, and the waypoint branch of the tick uses it to calibrate once per waypoint.
	 */
	Location lastCalibrationLocation = null;

	/**
	 * Sensor-device state. A timestamp of 0 means no data is awaited from that device, so the
	 * timeout check in the tick ignores it. Measured values stay -1 until a reading arrives, and
	 * the tick only puts positive ones into its broadcast.
	 */
	AntDeviceManager antService;
	String hrateName   = "";
	String powerName   = "";
	String cadenceName = "";
	int hrateConnects  = 0;
	int powerConnects  = 0;
	int cadenceConnects = 0;
	long hrateTimestamp  = 0;
	long powerTimestamp  = 0;
	long cadenceTimestamp = 0;
	int heartRate = -1;
	int hrv       = -1;
	int artefacts = -1;
	float hrr = -1;
	float sdnn = -1;
	float rmssd = -1;
	float pnn50 = -1;
	int power = -1;
	float torque = -1;
	float cadence  = -1;
	float speedSensor = -1;
	float distanceSensor = -1;
	float batteryLevel = -1;
	/**
	 * Heart rate alarm with hysteresis: the tick plays sound 8 when heartRate reaches hrateAlarm
	 * and then raises hrateAlarm to 1000; it is rearmed at hrateLimit once the rate drops to
	 * hrateLow. With a limit of 170 the alarm fires at 170 and rearms at 160.
	 */
	int hrateLimit = 180;
	int hrateLow = 170;
	int hrateAlarm = 180;
	int maxHrt = -1;
	/**
	 * Seconds without device data before the tick restarts the device scan; zero or less turns the
	 * check off.
	 */
	int antTimeoutSec = -1;

	/**
	 * All in milliseconds. currentBreakTime is how long the position has stood still and becomes a
	 * break once it reaches breakLimit; accumulatedBreakTime sums finished breaks. currentTime is
	 * the tick time, or the last record time during replay.
	 */
	long accumulatedBreakTime = 0;
	long currentBreakTime = 0;
	long breakLimit = 10000;
	long currentTime;

	int trimLevel = 0;
	String language;
	String locationDisabledText = "Location is disabled.\nPlease activate it.";
	String gpsAvailableText     = "GPS-Signal available.";
	String gpsWaitingText       = "Waiting for GPS-Signal.";

	/**
	 * Live-tracking server address; the server_host preference or update_config can change the
	 * host.
	 */
	String serverHost = sTracksRoot.XSERVER_HOSTS[0];
	int port = 8888;

	/**
	 * Wall-clock milliseconds; tick times, location times and the track start all come from it, so
	 * they are on one clock.
	 */
	long now() {
		return Calendar.getInstance().getTimeInMillis();
	}

	public DataService() {
		BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Handler on the main looper; toasts and the delayed settings activity go through it, so they
	 * can be triggered from background threads.
	 */
	Handler handler = new Handler(Looper.getMainLooper());

	// ======================================================================

	void playSound(String ringToneUri) {
		// Returns without sound when acoustic signals are off, when the ringer is silent (a
		// message is shown then), or when the uri is silent or empty. A tts: prefix is spoken, a
		// short name maps to a raw resource of this package, default means the system notification
		// sound, and any other string is parsed as a uri.
		if (!acousticSignals)
			return;

		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
			handler.post(new ShowColoredMessageRunnable(this,
					   "RingerMode: Silent"));
			return;
		}
		if (ringToneUri.equals("silent") || ringToneUri.equals(""))
			return;

		// The text after tts: is split at the first colon into two utterances, so "tts:Ascent:300
		// Meters" speaks Ascent, pauses, then 300 Meters; without a colon the second text is
		// empty.
		if (ringToneUri.startsWith("tts:") && ringToneUri.length() > 4) {
			String ttsText = ringToneUri.substring(4);
			String text1, text2;
			int pos = ttsText.indexOf(":");
			if (pos == -1) {
				text1 = ttsText;
				text2 = "";
			}
			else {
				text1 = ttsText.substring(0, pos);
				text2 = ttsText.substring(pos+1);
			}
			speak(text1, text2);
			return;
		}

		// Short names become android.resource uris in the package's raw folder; both spellings of
		// arcturus lead to the same file. A name not listed here is passed to Uri.parse unchanged.
		String android_uri = "android.resource://" + getPackageName() + "/raw/";
		if (ringToneUri.equals("beep")) {
			ringToneUri = android_uri + "beep1000";
		}
		else
		if (ringToneUri.equals("ecg")) {
			ringToneUri = android_uri + "ecg3500";
		}
		else
		if (ringToneUri.equals("theetone")) {
			ringToneUri = android_uri + "theetone";
		}
		else
		if (ringToneUri.equals("arcturus")) {
			ringToneUri = android_uri + "arcturus";
		}
		else
		if (ringToneUri.equals("jodel")) {
			ringToneUri = android_uri + "jodel";
		}
		else
		if (ringToneUri.equals("hawkcall")) {
			ringToneUri = android_uri + "hawkcall";
		}
		else
		if (ringToneUri.equals("soft_bell")) {
			ringToneUri = android_uri + "soft_bell";
		}
		else
		if (ringToneUri.equals("cowbell")) {
			ringToneUri = android_uri + "cowbell";
		}
		else
		if (ringToneUri.equals("Arcturus")) {
			ringToneUri = android_uri + "arcturus";
		}

		// MediaPlayer.create returns null when the uri cannot be opened or prepared, which is
		// reported as a toast instead of an exception.
		MediaPlayer mp = MediaPlayer.create(DataService.this,
				ringToneUri.equals("default") ? Settings.System.DEFAULT_NOTIFICATION_URI : Uri.parse(ringToneUri));
		if (mp == null) {
			toast("Cannot play: " + ringToneUri);
			return;
		}
		// The music stream is set to 85 percent of its maximum for every sound, rounded down, with
		// the ecg tone two steps lower: a maximum of 15 gives 12, or 10 for ecg. savedVolume was
		// read once in onCreate.
		int soundVolume = (int)(audioManager.getStreamMaxVolume(streamType) * 0.85f);
		if (ringToneUri.indexOf("ecg3500") != -1) {
			soundVolume -= 2;
		}

		audioManager.setStreamVolume(streamType, soundVolume, 0);

		// Each player releases itself when done. activeSoundCount counts players still running, so
		// the saved volume comes back only when the last of several overlapping sounds ends.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				player.release();
				DataService.this.activeSoundCount--;
				if (DataService.this.activeSoundCount == 0) {
					audioManager.setStreamVolume(streamType, savedVolume, 0);
				}
			}
		});
		activeSoundCount++;
		mp.start();
	}

	void playSoundIndex(int index) {
		// Index into soundUris, one setting per event: 3 GPS available, 4 GPS lost, 5 movement
		// after a break, 6 break begun, 7 lap, 8 heart rate alarm, 9 distance, 10 ascent, 14
		// course found, 15 course lost.
		synchronized (this) {
			logTimed("play_sound i = " + index);
			log("uri = " + soundUris[index]);
			log("");
		}
		playSound(soundUris[index]);
	}

	// ======================================================================

	void parseNmea(String nmeaString) {
		// Called for each NMEA sentence by the listener added in onCreate. RMC sentences drive GPS
		// availability only; GGA sentences supply the geoid correction until one nonzero value has
		// been taken.
		if (nmeaString == null)
			return;

		String[] nmea = nmeaString.split(",");
		// Field 2 of an RMC sentence is its status. Five V statuses in a row switch GPS to
		// unavailable; any other status resets the count and reports available, and setGpsEnabled
		// ignores calls that change nothing, so repeating this every second costs nothing once GPS
		// is on.
		if (nmea.length > 2 && nmea[0].endsWith("RMC")) {
			if (nmea[2].equals("V")) {         // inactive gps
				rmcInvalidCount++;
				if (rmcInvalidCount == 5) {
					setGpsEnabled(false, "NMEA");
				}
			}
			else {                             // active gps
				rmcInvalidCount = 0;
				setGpsEnabled(true, "NMEA");
			}
			return;
		}

		// Once a nonzero correction has been taken, every non-RMC sentence returns here.
		if (geoidCorrection != 0)
			return;

		if (nmea.length >= 12 && nmea[0].endsWith("GGA")) {
			float correction = 0.0f;

			// Field 11 of GGA is read as the correction in metres; an empty or malformed field
			// leaves 0, which is ignored.
			try { correction = Float.parseFloat(nmea[11]); }
			catch (Exception e) { }

			if (correction != 0.0f && correction != geoidCorrection) {
				logTimed("geoid correction: " + correction);
				geoidCorrection = correction;
			}
		}
	}

	// ======================================================================

	void log(String text) {
		// Every message also goes to logcat. The file write is flushed per line so the log is
		// complete when finish copies it or when onDestroy kills the process; write errors are
		// dropped.
		if (text == null)
			text = "null";
		Log.v("sTrackService", text);

		if (logWriter == null)
			return;

		try {
			logWriter.write(text, 0, text.length());
			logWriter.write('\n');
			logWriter.flush();
		}
		catch (IOException e) { }
	}

	void logTimed(String text) {
		// Prefixes the message with the local HH:mm:ss time.
		String timeStamp = new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime());
		log(timeStamp + " " + text);
	}

	// ======================================================================

	void writeLine(String line) {
		// Does nothing while no track is open, so markers such as #stop or #lap outside a
		// recording are dropped. Each line is flushed at once, so a restarted service can replay
		// everything written before the process ended.
		if (trackWriter == null)
			return;

		try {
			trackWriter.write(line, 0, line.length());
			trackWriter.write('\n');
			trackWriter.flush();
		}
		catch (IOException e) {
			log("write_line: " + e.toString());
		}
	}

	void writeDataRecord(long time, double lon, double lat, double alt, float accuracy,
						 double gps_alt, double srtm3_alt, double baro_alt, float speed,
						 float pressure, int heartRate, int power) {
		try {
			// Twelve fields separated by single spaces, in the order of the header written by
			// begin and read by the replay parser in onCreate: time, lon, lat, alt, accuracy,
			// gps_alt, srtm3_alt, baro_alt, speed, pressure, heart rate, power. format2 uses
			// Locale.US, so decimals carry a dot, which Double.parseDouble needs on reload.
			writeLine(format2("%d %.6f %.6f %.1f %.1f %.1f %.1f %.1f %.2f %.1f %d %d",
							  time, lon, lat, alt, accuracy, gps_alt, srtm3_alt, baro_alt,
							  speed, pressure, heartRate, power));
			// Records without GPS count too; finish logs this as the point number.
			pointCount++;
		}
		catch (Exception e) {
			log("write_data: " + e.toString());
		}
	}

	// ======================================================================

	void showNotification(String title, String detailText) {
		// Text colours follow the night-mode bits of the UI configuration: dark text in day mode,
		// light text otherwise, and in night mode both texts get a leading space.
		int colorMaintext = 0xffeeeeee;
		int colorSubtext  = 0xffcccccc;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			int uiMode = getResources().getConfiguration().uiMode;
			int nightMode = uiMode & Configuration.UI_MODE_NIGHT_MASK;
			if (nightMode == Configuration.UI_MODE_NIGHT_NO) {
				colorMaintext = 0xff111111;
				colorSubtext  = 0xff111111;
			}
			else {
				title         = " " + title;
				detailText    = " " + detailText;
				colorMaintext = 0xffcccccc;
			}
		}
		else {
			colorSubtext = 0xffeeeeee;
		}
		// A new RemoteViews with the app's notification layout is built on every call; the
		// timestamp view is hidden and a tap on mainview opens sTracksActivity through an
		// immutable PendingIntent.
		RemoteViews contentView =
					new RemoteViews(getPackageName(), R.layout.notification_layout);
		contentView.setViewVisibility(R.id.timestamp, View.GONE);
		contentView.setTextColor(R.id.maintext, colorMaintext);
		contentView.setTextColor(R.id.subview,  colorSubtext);

		Intent intent = new Intent(this, sTracksActivity.class);
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		contentView.setOnClickPendingIntent(R.id.mainview, pi);

		// iconOn and iconOff are the tinted bitmaps made in onCreate; gpsOn picks between them.
		if (gpsOn)
			contentView.setImageViewBitmap(R.id.gpsIndicator, iconOn);
		else
			contentView.setImageViewBitmap(R.id.gpsIndicator, iconOff);

		ActivityModel appData = new ActivityModel(this);

		try { Integer.parseInt(appData.readAsset("play_store.txt")); }
		catch (Exception e) {  }

		// The logo follows the package name suffix: devel gives its own logo, full gives the free
		// logo, anything else the normal one.
		String packageName = getPackageName();
		int mainIcon;
		if (packageName.endsWith("devel"))
			mainIcon = R.drawable.strackslogo_devel;
		else 
			mainIcon = R.drawable.strackslogo;
		if(packageName.endsWith("full")) mainIcon = R.drawable.strackslogo_free;
		
		contentView.setImageViewResource(R.id.main_icon, mainIcon);
		contentView.setTextViewText(R.id.maintext, title);

		SpannableString spanString = new SpannableString(detailText);
		// Only the first up arrow, which updateStatus puts before the ascent unit, is drawn 1.3
		// times larger.
		int i = detailText.indexOf("\u2191");
		if (i != -1) {
			spanString.setSpan(new RelativeSizeSpan(1.3f), i, i+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		contentView.setTextViewText(R.id.subview, spanString);

		notificationBuilder.setContent(contentView);

		// Id 9660 is the one passed to startForeground, so this replaces the foreground
		// notification instead of adding one. A failure is shown as a toast and its stack trace
		// goes straight into the log file.
		try {
			notificationManager.notify(9660, notificationBuilder.build());
		}
		catch (Exception e) {
			toast(e.toString());
			log("");
			logTimed("EXCEPTION");
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			pw.close();

			FileWriter logWriter = this.logWriter;
			String text = sw.toString();
			if (logWriter != null) {
				try {
					logWriter.write(text, 0, text.length());
					logWriter.write('\n');
					logWriter.flush();
				}
				catch (IOException e2) { }
			}

			log("");
		}
	}

	void showStatusNotification() {
		// Without a logged-in user the notification shows the app name and the GPS state text;
		// with one it shows the server host and the user name.
		String mainText = getString(R.string.app_name);
		String subText;
		if (userName.equals("")) {
			subText = gpsOn ? gpsAvailableText : gpsWaitingText;
		}
		else {
			mainText = serverHost;
			subText = userName;
		}
		showNotification(mainText, subText);
	}

	// ======================================================================

	int     streamType = 0;
	/**
	 * savedVolume is the music stream volume read in onCreate and restored when the last sound
	 * ends; activeSoundCount counts sounds still playing.
	 */
	int     savedVolume = 0;
	int     activeSoundCount = 0;
	AudioManager audioManager;

	/**
	 * Sixteen sound settings loaded by readConfig, each a value playSound understands;
	 * update_config can replace single entries.
	 */
	private String[] soundUris;

	/**
	 * Speech can only be queued after the engine has called onInit, so the texts wait in this
	 * listener. playSound passes an empty second text when there is no colon, which takes the 125
	 * ms pause path; a null second text gives a 100 ms pause that carries the second utterance id
	 * instead.
	 */
	class TextToSpeechListener implements TextToSpeech.OnInitListener {
		final DataService service = DataService.this;
		String text1, text2;

		TextToSpeechListener(String text1, String text2) {
			this.text1 = text1;
			this.text2 = text2;
		}

		@Override
		public void onInit(int status) {
			if (status != TextToSpeech.SUCCESS) {
				log("");
				log("TextToSpeech: Initialization failed.");
				return;
			}
			else {
				// German speech for the language setting Deutsch, US English for any other value.
				if (language.equals("Deutsch"))
					tts.setLanguage(Locale.GERMANY);
				else
					tts.setLanguage(Locale.US);

				tts.setOnUtteranceProgressListener(new TtsProgressListener(this));

				if (text1 == null)
					return;

				// Both utterances and the pauses use QUEUE_ADD, so they play in order after
				// anything already queued on this engine.
				HashMap<String, String> params = new HashMap<String, String>();
				params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "tts_text1_id");
				tts.speak(text1, TextToSpeech.QUEUE_ADD, params);

				params = new HashMap<String, String>();
				params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "tts_text2_id");
				if (text2 != null) {
					tts.playSilence(125, TextToSpeech.QUEUE_ADD, null);
					tts.speak(text2, TextToSpeech.QUEUE_ADD, params);
				}
				else {
					tts.playSilence(100, TextToSpeech.QUEUE_ADD, params);
				}
				return;
			}
		}
	}

	TextToSpeech tts = null;
	/**
	 * Each call shuts down the engine before, then creates a new one and replaces the field.
	 */
	void speak(String text1, String text2) {
		if (tts != null)
			tts.shutdown();
		tts = new TextToSpeech(this, new TextToSpeechListener(text1, text2));
	}

	// ======================================================================

	long   locationInterval = 1000;
	/**
	 * speed is the newest location speed in m/s; bearing is the smoothed heading in degrees kept
	 * by the tick.
	 */
	float  speed    = 0.0f;
	float  bearing  = 0.0f;

	/**
	 * Metres subtracted from each GPS altitude, taken from the first GGA sentence with a nonzero
	 * value.
	 */
	float  geoidCorrection = 0.0f;
	/**
	 * Locations whose accuracy radius is above this many metres are dropped by the listener.
	 */
	float  accuracyFilter = 50.0f;
	/**
	 * Base step for counting ascent; updateAscent multiplies it by 12.5 for GPS, 4.5 for srtm and
	 * 0.65 for the barometer. With the preference default of 5 the steps are 62.5 m, 22.5 m and
	 * 3.25 m.
	 */
	float  ascentEps      = 1.0f;
	/**
	 * Smallest move in metres that counts as movement; the accuracy radius is used instead when it
	 * is larger.
	 */
	float  pointMinDist   = 5.0f;
	/**
	 * Three configurable total-ascent limits in metres plus a last value of 100000 that stops the
	 * index loops before they run past the array. ascentLimitIndex is the next limit to announce.
	 */
	double[] ascentLimits = { 1000, 1500, 2000, 100000 };
	int    ascentLimitIndex = 0;
	/**
	 * Next announcement points: ascent in metres, distance in kilometres, each advanced by its
	 * interval after a sound.
	 */
	int    ascentNextNotify = 0;
	int    ascentNotifyInterval = 100;
	int    distanceNextNotify = 0;
	int    distanceNotifyInterval = 10;
	boolean useSrtm3 = true;
	boolean useBaro  = true;
	/**
	 * In indoor mode GPS locations are ignored and each one-second tick adds indoorSpeed metres to
	 * the distance; the default of 25 km/h is about 6.94 m/s.
	 */
	boolean indoor = false;
	float indoorSpeed = 25.0f/3.6f;

	// ======================================================================

	private class BarometerListener implements SensorEventListener {
		BarometerListener() { }

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Readings are ignored while locations come from a mock provider, because the location
			// listener then sets pressure from the mock altitude.
			if (mockProvider)
				return;

			if (event.sensor.getType() != Sensor.TYPE_PRESSURE)
				return;

			// moving average over the last pressure values
			int i = pressureCount % pressureHistory.length;
			// Running sum over a ring of 25 readings: the new value replaces the oldest in both
			// the ring and the sum. Until 25 readings have come the sum is divided by the count,
			// so 1000 and 1002 give 1001; after that by 25.
			pressureSum += event.values[0] - pressureHistory[i];
			pressureHistory[i] = event.values[0];
			pressureCount++;
			if (pressureCount < pressureHistory.length)
				pressure = pressureSum/pressureCount;
			else
				pressure = pressureSum/pressureHistory.length;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) { }
	}

	/**
	 * Stays null on devices without a pressure sensor; the barometer ascent source is updated only
	 * when it is not.
	 */
	Sensor barometer = null;
	/**
	 * seaLevelPressure is the standard atmosphere in hPa from SensorManager; pressureOffset is set
	 * by calibrate; pressure is the smoothed reading, 0 until one arrives, and many branches take
	 * pressure > 0 to mean a barometer is present.
	 */
	float seaLevelPressure = SensorManager.PRESSURE_STANDARD_ATMOSPHERE;
	float pressureOffset = 0.0f;
	float pressure = 0.0f;
	/**
	 * Pressure at the first location of a track; finish logs the change since then.
	 */
	float pressureAtStart = 0.0f;
	float pressureSum = 0.0f;
	float[] pressureHistory = new float[25];
	int   pressureCount = 0;

	// ======================================================================

	private class GpsLocationListener implements LocationListener {
		/**
		 * Last status text, so that only changes are logged.
		 */
		String lastStatus = "unknown";

		GpsLocationListener() { }

		@Override
		public void onLocationChanged(Location location) {
			// Indoor mode ignores GPS entirely, so currentLocation keeps its last value.
			if (indoor)
				return;

			// A longitude or latitude of exactly zero is treated as invalid.
			if (location.getLongitude() == 0.0 || location.getLatitude() == 0.0) {
				logTimed("LOCATION IGNORED (invalid)");
				return;
			}

			float accuracy = location.getAccuracy();
			if (accuracy > accuracyFilter) {
				synchronized (this) {
					logTimed(format2("LOCATION IGNORED (acc = %.1f)", accuracy));
					log(format2("lon = %.7f", location.getLongitude()));
					log(format2("lat = %.7f", location.getLatitude()));
					log(format2("alt = %.1f", location.getAltitude()));
				}
				return;
			}
			// Counts locations that passed both filters.
			gpsCount++;

			// The time is replaced with the device clock so the tick can compare it with
			// payloadTime and now().
			location.setTime(now());
			double altitude = location.getAltitude();

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
				mockProvider = location.isFromMockProvider();
			}
			else {
				mockProvider = false;
			}

			// With a mock provider a pressure is derived from the mock altitude by the
			// standard-atmosphere formula, so the barometer paths keep working; real locations get
			// the geoid correction instead.
			if (mockProvider) {
				// simulate the barometer from the mock altitude
				pressure = (float)(seaLevelPressure * Math.pow(1 - (0.0065*altitude)/288.15, 5.225));
			}
			else {
				altitude -= geoidCorrection;
				location.setAltitude(altitude);
			}
			// Only this field is handed over; the tick does everything else with it.
			currentLocation = location;
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Reports GPS as unavailable with the provider name as cause.
			setGpsEnabled(false, provider);
		}

		@Override
		public void onProviderEnabled(String provider) {
			logTimed(provider + " enabled.");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			String str = null;
			switch (status) {
				case LocationProvider.OUT_OF_SERVICE:
					str = "Out of Service";
					break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					str = "Temporarily Unavailable";
					break;
				case LocationProvider.AVAILABLE:
					str = "Available";
					break;
			}
			if (!str.equals(lastStatus)) {
				logTimed("GPS Status Changed: " + str);
				lastStatus = str;
			}
		}
	}

	LocationManager locationManager;
	OnNmeaMessageListener nmeaListener;
	GpsStatus.NmeaListener gpsNmeaListener;

	/**
	 * Re-anchors the barometric altitude to a known altitude from a waypoint, the srtm grid,
	 * averaged GPS or the user. A missing altitude or an accuracy over 100 m is refused, and a
	 * location within 3 m of the last calibration location is skipped.
	 */
	void calibrate(String calibrationText, double calibrationAltitude,
						 Location calibrationLocation, double locationDistance, float accuracy) {
		if (calibrationAltitude == -9999)
			return;

		if (accuracy > 100.0f) {
			synchronized (this) {
				log("");
				logTimed(format2("No Calibration: acc = %.0f too large", accuracy));
			}
			return;
		}

		double baroAltitude = baroAltitude();
		if (calibrationLocation != null && lastCalibrationLocation != null) {
			double dist = calibrationLocation.distanceTo(lastCalibrationLocation);
			if (dist < 3.0f)
				return;

			// While a track is recorded, the jump this calibration causes is kept in baroDelta,
			// and baroTotal collects the difference from the previous delta. baroAltitude
			// subtracts baroDelta and lowers it by 0.25 m per call, so the recorded altitude
			// glides to the new value: from 500 m calibrated to 510 m, the next call returns about
			// 500.25 m.
			if (trackWriter != null) {
				double delta = calibrationAltitude - baroAltitude;
				baroTotal += delta - baroDelta;
				baroDelta  = delta;
			}
		}

		// The offset makes baroAltitude return calibrationAltitude for the current pressure: with
		// it, seaLevelPressure - pressureOffset + pressure equals seaLevelPressure times the
		// exponential term, whose logarithm times the same factor gives the calibration altitude
		// back.
		double a = seaLevelPressure * -100;
		pressureOffset = pressure - (float)(seaLevelPressure * (Math.exp(calibrationAltitude/(a/12.654900000000001)) - 1));
		// baroAltitude returns -9999 until this count is above zero.
		calibrationCount++;

		// Only a real location becomes lastCalibrationLocation. "gps" calibrations show no toast.
		if (calibrationLocation != lastKnownLocation) {
			if (calibrationLocation != null) {
				lastCalibrationLocation = calibrationLocation;
			}
			if (!calibrationText.equals("gps")) {
				if (calibrationText.equals("srtm3") || calibrationText.equals("User")) {
					toast(format2("Altitude (%s) :  %.1f m",
									calibrationText, baroAltitude()));
				}
				else {
					toast(format2("%s   %.1f m",
									calibrationText, baroAltitude()));
				}
			}
		}

		synchronized (this) {
			log("");
			logTimed(format2("calibration %d  %s", calibrationCount, calibrationText));
			if (calibrationLocation == null) {
				log("location = null");
			}
			else {
				if (calibrationLocation == lastKnownLocation)
					log("last_known_loc");
				log(format2("longitude: %.6f ", calibrationLocation.getLongitude()));
				log(format2("latitude: %.6f ", calibrationLocation.getLatitude()));
			}
			log(format2("altitude: %.1f", calibrationAltitude));
			log(format2("accuracy: %.1f", accuracy));
			log(format2("distance: %.1f", locationDistance));
			log(format2("pressure: %.1f", pressure));

			log(format2("calibrate: %.1f ---> %.1f", baroAltitude, calibrationAltitude));
			log(format2("delta =  %.1f", baroDelta));
			log("");
		}
	}

	// ======================================================================

	void readConfig() {
		// Loads every setting from the preferences opened in onCreate and logs each value, so the
		// service log shows the configuration a track was recorded with. The preference defaults
		// replace the field initializers, for example an ascent_eps of 5 instead of 1.
		logTimed("read config");
		log("");

		language = prefs.getString("language", "English");
		// German texts for the notification and the location warning; any other language keeps the
		// English field values.
		if (language.equals("Deutsch")) {
			gpsAvailableText     = "GPS-Signal verf\u00fcgbar";
			gpsWaitingText       = "Warten auf GPS-Signal.";
			locationDisabledText = "Standortabfragen sind\ndeaktiviert - bitte einschalten.";
		}

		synchronized (DataService.this) {
			String string = prefs.getString("server_host", null);
			if (string != null)
				serverHost = string;
			log("server_host = " + serverHost);

			// The LocationCorrector built later in onCreate gets this value.
			srtmUrl = prefs.getString("srtm3_url", defaultSrtmUrl);
			log("srtm3_url = " + srtmUrl);

			userName = prefs.getString("user", "");
			log("user_name = " + userName);

			trackingName = userName;
			log("tracking_name = " + trackingName);

			liveTracking = prefs.getBoolean("live_tracking", false);
			log("live_tracking = " + liveTracking);

			useSrtm3           = prefs.getBoolean("use_srtm3_altitude",       true);
			log("use_srtm3_altitude = " + useSrtm3);
			useBaro            = prefs.getBoolean("use_barometer_altitude",   true);
			log("use_barometer_altitude = " + useBaro);
			lapAutoMode        = prefs.getInt("lap_auto_mode",  0);
			log("lap_auto_mode = " + lapAutoMode);
			lapAutoTime        = prefs.getInt("lap_auto_time",  0);
			log("lap_auto_time = " + lapAutoTime);
			lapAutoDist        = prefs.getInt("lap_auto_dist",  0);
			log("lap_auto_dist = " + lapAutoDist);

			srtmCalibDist      = prefs.getFloat("srtm3_calibration_dist",   1);
			log("srtm3_calibration_dist = " + srtmCalibDist);
			accuracyFilter     = prefs.getFloat("accuracy_filter",      50);
			log(format2("accuracy_filter = %5.2f", accuracyFilter));
			ascentEps          = prefs.getFloat("ascent_eps",            5);
			log(format2("ascent_eps = %5.2f", ascentEps));
			log(format2("baro_eps   = %5.2f", ascentEps*0.65f));
			log(format2("srtm3_eps  = %5.2f", ascentEps*4.5f));
			log(format2("gps_eps    = %5.2f", ascentEps*12.5f));
			pointMinDist       = prefs.getFloat("point_mindist",          5);
			log("point_mindist  = " + pointMinDist);

			breakLimit  = prefs.getLong("break_limit",  10000);
			log("break_limit = " + breakLimit);

			hrateLimit = prefs.getInt("user_hrate_limit", 170);
			log("user_hrate_limit  = " + hrateLimit);
			// hrateLow is always 10 below the limit, and the alarm is armed at the limit.
			hrateLow   = hrateLimit - 10;
			hrateAlarm = hrateLimit;

			// Only the first three limits come from preferences, with defaults 1000, 1500 and 2000
			// m; the fourth keeps its value.
			for (int i=0; i<3; i++) {
				int v = prefs.getInt("ascent_limit"+i, 1000+i*500);
				ascentLimits[i] = v;
				log("ascent_limit"+i+"  = " + v);
			}

			// The next announcement points restart at one interval, so the first distance sound
			// comes after distance_notify_interval kilometres.
			distanceNotifyInterval = prefs.getInt("distance_notify_interval", 100);
			log("distance_notify_interval  = " + distanceNotifyInterval);
			distanceNextNotify = distanceNotifyInterval;

			ascentNotifyInterval = prefs.getInt("ascent_notify_interval", 100);
			log("ascent_notify_interval  = " + ascentNotifyInterval);
			ascentNextNotify = ascentNotifyInterval;

			hrateName = prefs.getString("hrate_connect_name",  "");
			log("hrate_connect_name  = " + hrateName);
			powerName = prefs.getString("power_connect_name",  "");
			log("power_connect_name  = " + powerName);
			cadenceName = prefs.getString("cadence_connect_name",  "");
			log("cadence_connect_name  = " + cadenceName);

			acousticSignals = prefs.getBoolean("acoustic_signals_enabled", true);
			log("acoustic_signals  = " + acousticSignals);

			// Sixteen sound settings, each silent by default.
			soundUris = new String[16];
			for (int i=0; i<soundUris.length; i++) {
				soundUris[i] = prefs.getString("sound_uri"+i, "silent");
				log("sound_uri"+i+" = " + soundUris[i]);
			}
		}
	}

	// ======================================================================

	double baroDelta = 0.0;
	/**
	 * baroTotal is the sum of calibration jumps during a track; calibrationCount counts
	 * calibrations; srtmCalibDist is how close in metres the location must be to an srtm grid
	 * point for srtm calibration once a calibration location exists; srtmLocation is that grid
	 * point.
	 */
	double baroTotal = 0.0;
	int    calibrationCount = 0;
	double srtmCalibDist = 1.0;
	Location srtmLocation = null;

	/**
	 * A waypoint counts as reached within 30 m, and the search also needs an accuracy below 30 m.
	 */
	double waypointRadius = 30;
	/**
	 * homeLocation is the waypoint named Home, set by the loader thread in onCreate;
	 * waypointLocation and waypointName describe the matched waypoint.
	 */
	Location homeLocation = null;
	Location waypointLocation = null;
	String waypointName = null;
	/**
	 * At most 10 waypoint searches are made, and only until one succeeds.
	 */
	int waypointSearchCount = 0;

	/**
	 * Ring of recent accepted locations used for the averaged GPS altitude.
	 */
	LocationHistory locationHistory;

	/**
	 * courseLocation is the nearest point found on the course line, courseIndex the nearest course
	 * point or -1, courseClosestDist the distance to courseLocation.
	 */
	CourseData course = null;
	Location courseLocation = null;
	boolean onCourse = false;
	double courseClosestDist = -9999.0;
	int courseIndex = -1;
	/**
	 * Ticks in a row at least offCourseDist from the course; onCourse turns false when the count
	 * reaches offCourseLimit and turns true on a tick where the count is 0. The count is cleared
	 * only within onCourseDist, so the gap between 20 m and 50 m keeps the state from flipping.
	 */
	int offCourseCount = 0;
	int offCourseLimit = 4;
	double offCourseDist = 50.0;
	double onCourseDist = 20.0;

	// ------------------------------------------------------------------------

	@Override
	public void onCreate() {
		// Setup order matters: the log writer comes first so every later step can log, readConfig
		// before anything reads soundUris or the srtm url, the audio manager before the NMEA
		// listener can play a sound, and the notification before startForeground. The location
		// listener is registered before the track replay so a gps:disabled line can remove it, and
		// the timer starts after the replayed totals are in place.
		super.onCreate();

		appVersion = HtmlUtil.getVersionCode(this) * 0.001f;

		filesDir       = getFilesDir();
		gpsDir         = new File(filesDir, "gps");
		logDir         = new File(filesDir, "log");
		srtmDir        = new File(filesDir, "srtm3");
		waypointsDir   = new File(filesDir, "WayPoints");

		serviceLogFile = new File(logDir, "service_log.txt");
		currentTrackFile  = new File(gpsDir, "current_track.gps");
		currentCourseFile = new File(filesDir, "current_course.trk");
		// Decides between a fresh start and the restart replay below.
		boolean trackExists = currentTrackFile.exists();

		trackWriter = null;
		logWriter   = null;
		// FileWriter without append empties the previous service log on every start.
		try { logWriter = new FileWriter(serviceLogFile); }
		catch (IOException e) {
			log("log_writer: " + e.toString());
			toast(e.toString());
		}

		log("");
		log(format2("sTracks-%.3f DataService ", appVersion));
		String string = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
				   Calendar.getInstance().getTime());
		String text = trackExists ? string+"  restart" : string+"  start";
		log("--------------------------------");
		log("");
		log(text);
		log("");

		prefs = getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE);
		readConfig();

		// Waypoint files are read on a background thread so onCreate does not wait; until it
		// finishes waypoints is null and the tick skips the search. A waypoint named Home becomes
		// homeLocation, and with several the last one read wins.
		new BackgroundTask() {
			@Override
			public void doInBackground() {
				long startTime = System.currentTimeMillis();

				int n = 0;
				File[] wayPtFiles = waypointsDir.listFiles(new WaypointFileFilter(DataService.this));
				if (wayPtFiles != null)
					n = wayPtFiles.length;
				if (n > 0) {
					waypoints = new Waypoint[n];
					for (int i=0; i<n; i++) {
						Waypoint pt = new Waypoint();
						pt.read(wayPtFiles[i]);
						waypoints[i] = pt;
						String name = pt.getName();
						if (name.equals("Home")) {
							homeLocation = pt.getLocation();
						}
					}
				}
				synchronized (DataService.this) {
					log("");
					logTimed("read_waypoints");
					log(format2("%d  Waypoints   %d msec", n, System.currentTimeMillis()-startTime));
				}
			}
		}.start();

		// Sounds use STREAM_MUSIC only; its volume at this moment is what playSound restores.
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

		streamType = AudioManager.STREAM_MUSIC;
		savedVolume = audioManager.getStreamVolume(streamType);

		logTimed("SRTM3 Matrix");
		log("url = " + srtmUrl);
		// The corrector's messages go into the service log.
		srtm = new LocationCorrector(srtmDir, null, srtmUrl) {
			@Override public void logMessage(String text) {
				synchronized (this) {
					log(text);
				}
			}
		};

		locationHistory = new LocationHistory();
		trackName = "";
		shortTrackName = "";
		currentLocation = null;

		iconOff = HtmlUtil.tintedBitmap(getBaseContext(),
											  R.drawable.gpsicon_red,
											  0xffa00000);
		iconOn = HtmlUtil.tintedBitmap(getBaseContext(),
											  R.drawable.gpsicon_green,
											  0xff00a000);

		// The partial wake lock keeps the CPU, and with it the timer and listeners, running with
		// the screen off until onDestroy releases it.
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyPowerManagerTag1");
		wakeLock.acquire();

		// ---------------------------------------------------------------------

		log("");
		logTimed("start notification");
		notificationManager = NotificationManagerCompat.from(this);

		// From Android 8 notifications need a channel: a silent low-importance one for the ongoing
		// notification, visible on the lock screen, and a high-importance one for the error popup.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel androidChannel = new NotificationChannel(
					   "sTracks_Channel_ID",
					   "sTracks Data Service",
					   NotificationManager.IMPORTANCE_LOW);
			androidChannel.setSound(null, null);
			androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notificationManager.createNotificationChannel(androidChannel);
			NotificationChannel androidPopChannel = new NotificationChannel(
					   "sTracks_Popup_Channel_ID",
					   "sTracks Popup Data Service",
					   NotificationManager.IMPORTANCE_HIGH);
			notificationManager.createNotificationChannel(androidPopChannel);
		}
		notificationBuilder = new NotificationCompat.Builder(this, "sTracks_Channel_ID");
		notificationBuilder.setContentTitle("sTracks");

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
		}
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			notificationBuilder.setSmallIcon(R.drawable.notificationbig);
		}
		else {
			notificationBuilder.setSmallIcon(R.drawable.notificationsmall);
		}
		notificationBuilder.setOngoing(true);

		// The builder gets its content before startForeground shows it under id 9660; later
		// updates reuse that id.
		showStatusNotification();
		startForeground(9660,
							notificationBuilder.build());

		// ---------------------------------------------------------------------

		logTimed("barometer listener");
		SensorManager sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		barometer = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		if (barometer != null) {
			sensorManager.registerListener(new BarometerListener(),
										   barometer,
										   SensorManager.SENSOR_DELAY_NORMAL);
		}

		// ---------------------------------------------------------------------

		logTimed("Scan ANT+ devices.");
		// Starts scanning for all device types at once; data comes back through the listener that
		// is given this service.
		antService = new AntChannelListener(this, this);
		antService.startScan("all");
		log("");

		// ---------------------------------------------------------------------

		logTimed("Location Manager");
		locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);

		// When no GpsService is running, a GPS test provider is removed; the exception when there
		// is none is ignored.
		String serviceName       = GpsService.class.getName();
		ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);

		boolean isRunning = false;
		for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(1000)) {
			if (serviceName.equals(service.service.getClassName())) {
				isRunning = true;
				break;
			}
		}

		if (!isRunning) {
			try { locationManager.removeTestProvider(LocationManager.GPS_PROVIDER); }
			catch (Exception e) { }
		}

		boolean gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		logTimed("PROVIDER: enabled=" + gpsProviderEnabled);

		// ---------------------------------------------------------------------

		if (!gpsProviderEnabled) {
			// With location turned off, a message is shown and the location settings open 2 s
			// later through the main handler; starting an activity from a service needs
			// FLAG_ACTIVITY_NEW_TASK.
			toast(locationDisabledText);

			final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Runnable r = new Runnable() {
				@Override
				public void run() {
					startActivity(intent);
				}
			};
			handler.postDelayed(r, 2000);
		}

		// ---------------------------------------------------------------------

		logTimed("Add NMEA Listener");
		boolean nmeaListenerAdded = false;
		// From Android 7.0, OnNmeaMessageListener is used. Below that, the older overload is
		// called by reflection, and any failure leaves nmeaListenerAdded false.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {        // Android 7.0
			nmeaListener = new OnNmeaMessageListener() {
				@Override
				public void onNmeaMessage(String nmeaString, long timeStamp) {
					parseNmea(nmeaString);
				}
			};
			// addNmeaListener returns whether the listener was added.
			nmeaListenerAdded = locationManager.addNmeaListener(nmeaListener);
		}
		else {
			try {
				gpsNmeaListener = new GpsStatus.NmeaListener() {
					@Override
					public void onNmeaReceived(long timeStamp, String nmeaString) {
						parseNmea(nmeaString);
					}
				};
				Method method = LocationManager.class.getMethod("addNmeaListener", GpsStatus.NmeaListener.class);
				nmeaListenerAdded = (Boolean)method.invoke(locationManager, gpsNmeaListener);
			}
			catch (Exception e) {   }
		}
		if (!nmeaListenerAdded)
			log("Adding NMEA-Listener failed");

		gpsOn = false;

		// ---------------------------------------------------------------------
		logTimed("Location Listener");
		// Updates are requested every locationInterval ms with no minimum distance; a failure,
		// such as a missing permission, is only logged.
		locationListener = new GpsLocationListener();

		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
												   locationInterval,
												   0.0f,
												   locationListener);
		}
		catch (Exception e) {
			log("requestLocationUpdates: " + e.toString());
		}

		// ---------------------------------------------------------------------

		log("");
		log("Last Known Locations");
		// The cached GPS location gets the geoid correction known at this moment; the network one
		// is used as is.
		Location gpsKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (gpsKnownLocation != null) {
			double alt = gpsKnownLocation.getAltitude();
			gpsKnownLocation.setAltitude(alt - geoidCorrection);
			String date = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date(gpsKnownLocation.getTime())).toString();
			log("GPS " + date);
			log(format2("%.6f / %.6f / %3.0f acc: %.0f",
					gpsKnownLocation.getLatitude(),
					gpsKnownLocation.getLongitude(),
					gpsKnownLocation.getAltitude(),
					gpsKnownLocation.getAccuracy()));
			log("");
		}
		Location netKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (netKnownLocation != null) {
			String date = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date(netKnownLocation.getTime())).toString();
			log("NET " + date);
			log(format2("%.6f / %.6f / %3.0f acc: %.0f",
					netKnownLocation.getLatitude(),
					netKnownLocation.getLongitude(),
					netKnownLocation.getAltitude(),
					netKnownLocation.getAccuracy()));
			log("");
		}

		long gpsLocTime  = (gpsKnownLocation == null) ? 0 : gpsKnownLocation.getTime();
		long netLocTime  = (netKnownLocation == null) ? 0 : netKnownLocation.getTime();
		// The newer of the two cached locations by their times; with neither, both fields are null
		// and the tick waits for a real location. It is also kept as lastKnownLocation so the tick
		// can tell it apart from fresh locations by reference.
		Location known_loc = (netLocTime > gpsLocTime) ? netKnownLocation : gpsKnownLocation;

		lastKnownLocation = known_loc;
		currentLocation = known_loc;

		if (useSrtm3 && known_loc != null) {
			srtm.getAltitude(known_loc);
		}

		// Keeps batteryLevel as a fraction: level 45 of scale 100 gives 0.45, missing extras give
		// -1. ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state at once.
		batteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				float batteryPct = -1;
				if (level >= 0 && scale > 0) {
					batteryPct = (float) level / scale;
				}
				batteryLevel = batteryPct;
			}
		};
		registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		// Works out whether Wi-Fi or mobile data is active, with NetworkCapabilities from Android
		// 10 and NetworkInfo below. A device message is broadcast only when one of them changes;
		// connected gates uploads and is passed to the srtm corrector on each tick.
		networkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ConnectivityManager cm =
						   (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
				boolean isWifiConn = false;
				boolean isMobileConn = false;

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
					Network network = cm.getActiveNetwork();
					if (network != null) {
						NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
						if (capabilities != null) {
							isWifiConn = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
							isMobileConn = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
						}
					}
				}
				else {
					NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
					if (activeNetwork != null) {
						isWifiConn = (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
						isMobileConn = (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
					}
				}

				String state;
				if (isWifiConn != wifiAvailable) {
					state = isWifiConn ? "available" : "unavailable";
					wifiAvailable = isWifiConn;
					broadcastDevice("network", 0, state, "wifi");
				}
				if (isMobileConn != mobileAvailable) {
					state = isMobileConn ? "available" : "unavailable";
					mobileAvailable = isMobileConn;
					broadcastDevice("network", 0, state, "mobile");
				}
				connected = (wifiAvailable || mobileAvailable);
			}
		};
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// ====================================================================================

		if (trackExists) {
			// Every total is reset and rebuilt by reading current_track.gps line by line with the
			// same distance, break and ascent rules as the tick; afterwards the file is reopened
			// for appending.
			logTimed("Service Restart");
			logTimed("reload_gps: " + currentTrackFile.getPath());

			trackName = "";
			shortTrackName = "";
			pointCount = 0;
			totalDistance = 0.0;
			gpsCount = 0;
			currentBreakTime = 0;
			accumulatedBreakTime = 0;
			String gps_file_name = null;
			lastTrackLocation = null;

			for (int i=0; i<3; i++) {
				lastAscentAlt[i] = -9999.0;
				lastAscentDist[i] = 0;
				ascent[i] = 0.0;
				descent[i] = 0.0;
			}

			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(currentTrackFile));
				gps_file_name = reader.readLine();
			}
			catch (IOException e) {
				log("reload_gps: " + e.toString());
			}

			if (gps_file_name != null) {
				String s;

				trackName = gps_file_name;
				shortTrackName = gps_file_name;
				log("name = " + trackName);
				// A 16-character name is a start time to the minute, a longer one to the second; a
				// name that does not parse leaves trackStartTime unchanged.
				if (shortTrackName.length() > 16) {
					shortTrackName = shortTrackName.substring(0, 16);
				}

				SimpleDateFormat dateFormat = null;
				if (trackName.length() == 16)
					dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
				else
					dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

				Date parsed = null;
				try {
					parsed = dateFormat.parse(trackName);
				}
				catch (Exception e) {
					log("reload_gps: " + e.toString());
				}
				if (parsed != null)
					trackStartTime = parsed.getTime();
				log("track_begin_time = " + dateFormat.format(trackStartTime));

				currentTime = trackStartTime;
				lastLapTime = trackStartTime;

				log("read gps file: " + currentTrackFile.getName());
				while(true) {
					try {
						s = reader.readLine();
					}
					catch (IOException e) {
						log("reload_gps: " + e.toString());
						s = null;
					}
					if (s == null) {
						// end of file: restore lap and notification state
						if (lapAutoMode == 1) {
							// Laps are counted up to the last record: with 30-minute laps and 75
							// minutes of track, lastLapTime moves to 30 and then 60 minutes and
							// lapCount grows by 2.
							long lapInterval = 1000 * 60 * lapAutoTime;
							while (currentTime > lastLapTime + lapInterval) {
								lastLapTime += lapInterval;
								lapCount++;
							}
						}

						if (lapAutoMode == 2) {
							int lapDist = 1000 * lapAutoDist;
							while (totalDistance > lastLapDistance + lapDist) {
								lastLapDistance += lapDist;
								lapCount++;
							}
						}

						// The announced ascent comes from the barometer when a pressure was read,
						// else from srtm when enabled, else from GPS; the tick uses the same
						// order.
						double ascent = this.ascent[0];
						if (useSrtm3)
							ascent = this.ascent[1];
						if (this.pressure > 0)
							ascent = this.ascent[2];

						// The next distance announcement becomes the first multiple of the
						// interval above the distance so far: with 10 km steps and 23.4 km done it
						// is 30. The ascent point works the same way, and the limit index moves
						// past every limit already reached.
						distanceNextNotify = 0;
						while (totalDistance >= 1000*distanceNextNotify)
								distanceNextNotify += distanceNotifyInterval;

						ascentNextNotify = 0;
						while (ascent >= ascentNextNotify)
								ascentNextNotify += ascentNotifyInterval;

						ascentLimitIndex = 0;
						while (ascent >= ascentLimits[ascentLimitIndex])
								ascentLimitIndex++;

						long total_time = currentTime - trackStartTime;
						log("gps_count  = " + gpsCount);
						log("num_points = " + pointCount);
						log("track_begin_time: " + dateFormat.format(trackStartTime));
						log("current_time: " + dateFormat.format(currentTime));
						log("total_time = " + formatDuration(total_time));
						log(format2("total_dist = %.2f km", totalDistance/1000.0));

						log(format2("ascent[0] = %.2f m", this.ascent[0]));
						log(format2("ascent[1] = %.2f m", this.ascent[1]));
						log(format2("ascent[2] = %.2f m", this.ascent[2]));

						log("end of reload_gps");
						break;
					}

					// These flag lines, written by begin, say whether GPS was on for the track.
					if (s.equals("gps:enabled"))
						continue;

					// A track begun without GPS continues as indoor: location updates stop and the
					// GPS state turns off.
					if (s.equals("gps:disabled")) {
						gpsEnabled = false;

						locationManager.removeUpdates(locationListener);
						setGpsEnabled(false, "gps:disable");
						indoor = true;
						continue;
					}

					// Empty lines and lines starting with # (header, #lap, #stop, #start,
					// #resuming) carry no point.
					if (s.length() == 0 || s.charAt(0) == '#')
						continue;

					// t lon lat alt acc gps_alt srtm3_alt baro_alt spd prs hrt pwr
					long   time      = 0;
					double lon       = 0.0;
					double lat       = 0.0;
					double alt       = 0.0;
					float  accur     = 0.0f;
					double srtm3_alt = 0.0;
					double baro_alt  = 0.0;
					float  speed     = 0.0f;
					float  pressure  = 0.0f;
					// Fields are cut at single spaces. A line with fewer than twelve fields leaves
					// the whole replay loop through the break, without the end-of-file block; a
					// field that fails to parse keeps the values read before it and zero for the
					// rest.
					try {
						int a0 = 0;
						int a1 = s.indexOf(" ", a0);
						if (a1 == -1) break;
						String item = s.substring(a0, a1);
						time = Long.parseLong(item);

						a0 = a1 + 1;
						a1 = s.indexOf(" ", a0);
						if (a1 == -1) break;
						item = s.substring(a0, a1);
						lon = Double.parseDouble(item);

						a0 = a1 + 1;
						a1 = s.indexOf(" ", a0);
						if (a1 == -1) break;
						item = s.substring(a0, a1);
						lat = Double.parseDouble(item);

						a0 = a1 + 1;
						a1 = s.indexOf(" ", a0);
						if (a1 == -1) break;
						item = s.substring(a0, a1);
						alt = Double.parseDouble(item);

						a0 = a1 + 1;
						a1 = s.indexOf(" ", a0);
						if (a1 == -1) break;
						item = s.substring(a0, a1);
						accur = Float.parseFloat(item);

						a0 = a1 + 1;
						a1 = s.indexOf(" ", a0);
						if (a1 == -1) break;
						item = s.substring(a0, a1);
						// gps_alt, heart rate and power are parsed, but their values are not kept.
						Double.parseDouble(item);        // gps_alt

						a0 = a1 + 1;
						a1 = s.indexOf(" ", a0);
						if (a1 == -1) break;
						item = s.substring(a0, a1);
						srtm3_alt = Double.parseDouble(item);

						a0 = a1 + 1;
						a1 = s.indexOf(" ", a0);
						if (a1 == -1) break;
						item = s.substring(a0, a1);
						baro_alt = Double.parseDouble(item);

						a0 = a1 + 1;
						a1 = s.indexOf(" ", a0);
						if (a1 == -1) break;
						item = s.substring(a0, a1);
						speed  = Float.parseFloat(item);

						a0 = a1 + 1;
						a1 = s.indexOf(" ", a0);
						if (a1 == -1) break;
						item = s.substring(a0, a1);
						pressure = Float.parseFloat(item);

						a0 = a1 + 1;
						a1 = s.indexOf(" ", a0);
						if (a1 == -1) break;
						item = s.substring(a0, a1);
						Integer.parseInt(item);          // heart rate

						item = s.substring(a1 + 1);
						Integer.parseInt(item);          // power
					}
					catch (Exception e) {
						log("reload_gps: " + e.toString());
					}

					// Every record line counts toward gpsCount, including those without GPS.
					gpsCount++;

					// Records written without a location carry accuracy -1 and add no point.
					if (accur < 0.0f)
						continue;

					pointCount++;

					Location location = new Location(LocationManager.GPS_PROVIDER);
					location.setTime(time);
					location.setLongitude(lon);
					location.setLatitude(lat);
					location.setAltitude(alt);
					location.setAccuracy(accur);
					location.setSpeed(speed);

					currentTime = time;
					this.pressure = pressure;
					if (lastTrackLocation == null)
						lastTrackLocation = location;
					else {
						// Same movement rule as the tick: a point closer than pointMinDist, or
						// than its accuracy when that is larger, only extends the current break.
						// With accuracy 12 and pointMinDist 5 the point must be 12 m away.
						long   timeDist = time - lastTrackLocation.getTime();
						double distance = location.distanceTo(lastTrackLocation);
						double minAccur = accur < pointMinDist ? pointMinDist : accur;
						if (distance < minAccur) {          // zu nahe an voriger Location
							currentBreakTime = timeDist;
							continue;
						}

						totalDistance += distance;

						updateAscent(0, alt,   accur);
						updateAscent(1, srtm3_alt, accur);
						if (barometer != null)
							updateAscent(2, baro_alt, accur);

						// A standstill that reached breakLimit is added, as the whole time since
						// the last moved point, to the accumulated break.
						if (currentBreakTime >= breakLimit)
							accumulatedBreakTime += timeDist;
						currentBreakTime = 0;

						lastTrackLocation = location;
					}
				}
			}
			if (reader != null) {
				try { reader.close(); }
				catch (IOException e) {
					log("reload_gps: " + e.toString());
				}
			}

			// resumeTrack reopens current_track.gps in append mode, so the tick continues the same
			// file.
			resumeTrack();
			String mainText = "service_restart ";
			Date todayDate = Calendar.getInstance().getTime();
			SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			mainText += timeFormat.format(todayDate);
			// The tracking server is told about the restart when live tracking is on and a
			// connection exists.
			uploadTracking(mainText);
		}

		// ====================================================================================

		updateTimer = new CountDownTimer(100000000L, 1000) {
			// Ticks every second for 100000000 ms, about 27.8 hours; onFinish is empty. Ticks run
			// on the main looper, as the timer is created in onCreate.
			@Override
			public void onTick(long millisUntilFinished) {
				Intent updateIntent;
				// Read once so a location arriving during the tick cannot change values halfway.
				Location cur_location = currentLocation;
				long payloadTime = now();
				currentTime = payloadTime;

				updateIntent = new Intent("STRACKS_UPDATE_TRACKPOINT");
				updateIntent.putExtra("time", payloadTime);

				srtm.setConnected(connected);

				// For up to ten ticks while srtm is on, the tick waits for an srtm altitude: when
				// none is ready the location is treated as missing for this tick. A success sets
				// srtmTries to 10, and from the eleventh try on the check is skipped.
				if (useSrtm3 && cur_location != null) {
					if (++srtmTries <= 10) {
						if (srtm.getAltitude(cur_location) == -9999) {
							if (srtmTries == 10) {
								log("");
								logTimed(format2("SRTM3: timeout (%d)", srtmTries));
							}
							cur_location = null;
						}
						else {
							log("");
							logTimed(format2("SRTM3: ok (%d)", srtmTries));
							srtmTries = 10;
						}
					}
				}

				// -9999 marks a value not available in this tick; accuracy -1 marks no location.
				double longit    = 0.0;
				double latit     = 0.0;
				double gps_alt   = 0.0;
				double avg_alt   = -9999.0;
				double srtm3_alt = -9999.0;
				double baro_alt  = -9999.0;
				float  speed     = 0.0f;
				float  accuracy  = -1.0f;
				double home_dist = -9999.0;
				double srtm3_dist = 0.0;
				double waypt_dist = -9999.0;

				if (cur_location != null) {
					longit = cur_location.getLongitude();
					latit = cur_location.getLatitude();
					gps_alt = cur_location.getAltitude();
					speed = cur_location.getSpeed();
					accuracy = cur_location.getAccuracy();

					// The search runs only for fresh locations, while no waypoint is matched, at
					// most 10 times and only with an accuracy below the waypoint radius; it scans
					// all waypoints for the closest one.
					if (cur_location != lastKnownLocation && waypointLocation == null) {
						if (waypointSearchCount < 10 && accuracy < waypointRadius) {
							waypointSearchCount++;
							if (waypoints != null) {
								long startTime = System.currentTimeMillis();
								double min_dist = Double.MAX_VALUE;
								double dist;
								Waypoint closest = null;
								for (int i=0; i<waypoints.length; i++) {
									Waypoint pt = waypoints[i];
									dist = cur_location.distanceTo(pt.getLocation());
									if (dist < min_dist) {
										min_dist = dist;
										closest = pt;
									}
								}
								// A match needs the closest waypoint within 30 m; otherwise
								// waypointName becomes the text null, which is only logged.
								if (min_dist <= waypointRadius) {
									waypointLocation = closest.getLocation();
									waypointName = closest.getName();
								}
								else {
									waypointLocation = null;
									waypointName = "null";
								}

								synchronized (DataService.this) {
									log("");
									logTimed("find_waypoint " + waypointSearchCount);
									log(format2("%s  %.2f m  %d msec",
												waypointName, min_dist, System.currentTimeMillis()-startTime));
								}
							}
						}
					}

					if (homeLocation != null)
						home_dist = homeLocation.distanceTo(cur_location);
					if (waypointLocation != null)
						waypt_dist = waypointLocation.distanceTo(cur_location);

					if (lastTrackLocation != null && cur_location != lastTrackLocation) {
						// bearingTo gives -180..180 degrees while bearing is kept in 0..360, so
						// the difference is brought into -180..180 first. Turns of 15 degrees or
						// less are ignored and larger ones move halfway: from 80 degrees, a new
						// bearing of 120 gives delta 40 and bearing 100.
						float delta = lastTrackLocation.bearingTo(cur_location) - bearing;
						if (delta > 180.0f)
							delta -= 360.0f;
						if (delta < -180.0f)
							delta += 360.0f;
						if (Math.abs(delta) > 15.0f)
							bearing += delta/2.0f;
						if (bearing < 0.0f)
							bearing += 360.0f;
						else if (bearing > 360.0f) {
							bearing -= 360.0f;
						}
					}
					DataService.this.speed = cur_location.getSpeed();

					if (useSrtm3) {
						srtm3_alt = srtm.getAltitude(cur_location);
						srtm3_dist = cur_location.distanceTo(LocationCorrector.nearestGridPoint(cur_location));
						srtmLocation = LocationCorrector.nearestGridPoint(cur_location);
					}
					else {
						srtm3_dist = -9999.0;
						srtm3_alt = -9999.0;
					}

					// The cached startup location is used unaveraged and not added to the history.
					if (cur_location == lastKnownLocation) {
						avg_alt = gps_alt;
					}
					else {
						// average altitude over the last (up to) 8 locations
						LocationHistory history = locationHistory;
						// count grows without bound and the slot is count modulo 32; the average
						// covers the newest min(count, 8) locations, so the first location gives
						// its own altitude and later ones an average of up to eight.
						Location[] locations = history.locations;
						int count = history.count;
						int n = count + 1;
						history.count = n;
						locations[count % 32] = cur_location;
						if (8 <= n)
							n = 8;
						double altSum = 0.0;
						for (int i=0; i<n; i++) {
							int idx = (history.count - i - 1) % 32;
							altSum = history.locations[idx].getAltitude() + altSum;
						}
						history.averageAltitude = (float) (altSum / n);
						int vn = history.count;
						if (4 <= vn)
							vn = 4;
						for (int i=0; i<vn; i++) {
							int idx = (history.count - i - 1) % 32;
							history.locations[idx].getSpeed();
						}
						avg_alt = locationHistory.averageAltitude;
					}

					// Only with a barometer. A matched waypoint within its radius wins, once per
					// waypoint since lastCalibrationLocation then equals it; otherwise srtm
					// calibrates when no calibration location exists yet or the location is within
					// srtmCalibDist of a grid point; otherwise the averaged GPS altitude is used,
					// up to 25 times, until a located calibration has happened.
					if (pressure > 0) {
						if (waypointLocation != null && lastCalibrationLocation != waypointLocation
								&& waypt_dist < waypointRadius) {
							calibrate(waypointName, waypointLocation.getAltitude(),
									  waypointLocation, waypt_dist, accuracy);
						}
						else
						if (srtm3_alt != -9999 && (lastCalibrationLocation == null || srtm3_dist < srtmCalibDist)) {
							calibrate("srtm3", srtm3_alt, srtmLocation, srtm3_dist, accuracy);
						}
						else
						if (lastCalibrationLocation == null && calibrationCount < 25) {
							calibrate("gps", avg_alt, null, 0.0, accuracy);
						}
					}

					if (course != null) {
						long searchStart = System.currentTimeMillis();

						double min_dist = Double.MAX_VALUE;
						// The search starts from the last matched point, or from point 0 before
						// any match.
						int close_pt_index = courseIndex;
						if (close_pt_index < 0)
							close_pt_index = 0;

						// While the location stays within onCourseDist of that point, no search is
						// made.
						if (!(cur_location.distanceTo(course.points[close_pt_index].location) < onCourseDist)) {
							// search the closest course point around the last index
							int step = 100;
							// A window of 100 points each side keeps the search short on long
							// courses; to is exclusive, so it is capped at the point count.
							int from = close_pt_index-step;
							int to   = close_pt_index+step;
							if (from < 0)
								from = 0;
							if (to > course.points.length)
								to = course.points.length;

							int index = -1;
							double dist;
							for (int i=from; i<to; i++) {
								dist = course.points[i].location.distanceTo(cur_location);
								if (dist < min_dist) {
									index = i;
									min_dist = dist;
								}
							}
							close_pt_index = index;
						}

						Location pt_loc = course.points[close_pt_index].location;
						double dist = cur_location.distanceTo(pt_loc);

						// A new Location is used so setting its coordinates does not move the
						// course point itself.
						Location closestLocation = new Location(LocationManager.GPS_PROVIDER);
						closestLocation.setLongitude(pt_loc.getLongitude());
						closestLocation.setLatitude(pt_loc.getLatitude());

						Location tmp_loc = null;
						int nextPointIndex = -1;
						double segDist;
						int n;
						double delta_lon, lon, delta_lat, lat;
						// The segments to the previous and the next course point are walked; a
						// neighbour at the last index or beyond is skipped.
						for (int i=-1; i<=1; i++) {
							nextPointIndex = close_pt_index + i;
							if (nextPointIndex == close_pt_index || nextPointIndex < 0)
								continue;

							if (nextPointIndex >= course.points.length - 1)
								continue;

							tmp_loc = null;
							if (nextPointIndex >= 0 && nextPointIndex < course.points.length) {
								tmp_loc = course.points[nextPointIndex].location;
							}

							// walk along the segment in steps of about 5 m
							segDist = pt_loc.distanceTo(tmp_loc);
							// n is the segment length divided by 5 m; the walk probes at 2/(n+1),
							// 3/(n+1) up to n/(n+1) of the segment. A 23 m segment gives n = 4 and
							// probes at 2/5, 3/5 and 4/5, a segment under 10 m gets no probe, and
							// the walk stops at the first probe that is not closer than the best
							// so far.
							n = (int)(segDist / 5.0);

							delta_lon = tmp_loc.getLongitude() - pt_loc.getLongitude();
							delta_lon = delta_lon / (n+1);
							delta_lat = tmp_loc.getLatitude() - pt_loc.getLatitude();
							delta_lat = delta_lat / (n+1);
							lon = pt_loc.getLongitude() + delta_lon;
							lat = pt_loc.getLatitude() + delta_lat;
							while (--n > 0) {
								lon += delta_lon;
								lat += delta_lat;

								// great circle distance
								double curLon = cur_location.getLongitude();
								// Degrees times pi/180 give radians, and the spherical law of
								// cosines times 6371 km gives metres. The cosine is clamped to
								// -1..1 because rounding can push it just outside, where acos
								// would give NaN.
								double lat1 = cur_location.getLatitude() * 0.017453292519943295;
								double lat2 = 0.017453292519943295 * lat;
								double sinProduct = Math.sin(lat2) * Math.sin(lat1);
								double cosProduct = Math.cos(lat2) * Math.cos(lat1);
								double cosAngle = Math.cos(curLon * 0.017453292519943295
										- lon * 0.017453292519943295) * cosProduct + sinProduct;
								if (cosAngle > 1.0)
									cosAngle = 1.0;
								if (cosAngle < -1.0)
									cosAngle = -1.0;
								double segPointDist = Math.acos(cosAngle) * 6.371E06;
								if (!(segPointDist < dist))
									break;
								closestLocation.setLongitude(lon);
								closestLocation.setLatitude(lat);
								dist = segPointDist;
							}
						}

						courseLocation = closestLocation;

						// The reported distance is to the refined point, not to the course point
						// itself.
						min_dist = cur_location.distanceTo(courseLocation);
						if (close_pt_index != courseIndex) {
							log(format2("Course Point: %d  d = %.1f t = %d ms",
										close_pt_index, min_dist, System.currentTimeMillis()-searchStart));
						}
						courseIndex    = close_pt_index;
						courseClosestDist = min_dist;

						// Ticks at 50 m or more count as off course; only the first four are
						// logged.
						if (min_dist >= offCourseDist) {
							offCourseCount++;
							if (offCourseCount <= 4) {
								logTimed(format2("Off Course %d  d = %.1f",
											 offCourseCount, min_dist));
							}
						}
						if (min_dist <= onCourseDist) {
							if (offCourseCount > 0) {
								logTimed(format2("On Course %d  d = %.1f",
											 offCourseCount, min_dist));
								offCourseCount = 0;
							}
						}

						// Course lost plays sound 15 and course found sound 14; a setting of just
						// tts is replaced by spoken text in the chosen language.
						if (onCourse) {
							if (offCourseCount >= offCourseLimit) {
								log("COURSE LOST");
								onCourse = false;
								String tone = soundUris[15];
								if (tone.equals("tts")) {
									if (language.equals("Deutsch"))
										tone = format2("tts:Warnung:Abweichung vom Kurs");
									else
										tone = format2("tts:Warning:Course lost");
								}
								playSound(tone);
							}
						}
						else {
							if (offCourseCount == 0) {
								log("COURSE FOUND");
								onCourse = true;
								String tone = soundUris[14];
								if (tone.equals("tts")) {
									if (language.equals("Deutsch"))
										tone = format2("tts:Achtung:Kurs gefunden");
									else
										tone = format2("tts:Notice:Course found");
								}
								playSound(tone);
							}
						}
					}        // if (course != null)

					// Location extras are sent only when the tick has a location.
					updateIntent.putExtra("lon", longit);
					updateIntent.putExtra("lat", latit);
					updateIntent.putExtra("alt", gps_alt);
					updateIntent.putExtra("spd", speed);
					updateIntent.putExtra("acc", accuracy);

					CourseData crs = course;
					if (crs != null) {
						int idx = courseIndex;
						if (idx != -1) {
							double courseDist = crs.points[idx].distance;
							double courseAscent = crs.points[idx].ascent;
							updateIntent.putExtra("crs_index", idx);
							updateIntent.putExtra("crs_lon", courseLocation.getLongitude());
							updateIntent.putExtra("crs_lat", courseLocation.getLatitude());
							updateIntent.putExtra("crs_dst", courseDist);
							updateIntent.putExtra("crs_asc", courseAscent);
							updateIntent.putExtra("crs_closest_dst", courseClosestDist);
							updateIntent.putExtra("crs_on_track", onCourse);
						}
					}

					// The gps_alt extra carries the averaged GPS altitude, while alt carries the
					// raw one.
					updateIntent.putExtra("gps_alt", avg_alt);
					updateIntent.putExtra("srtm3_alt", srtm3_alt);
					updateIntent.putExtra("srtm3_dist", srtm3_dist);
					updateIntent.putExtra("home_dist", home_dist);
					updateIntent.putExtra("speed", DataService.this.speed);
					updateIntent.putExtra("heading", bearing);
				}

				// ============================================================
				if (pressure > 0) {
					// baroAltitude also steps down any remaining calibration delta, so each call
					// moves the value.
					baro_alt = baroAltitude();
					updateIntent.putExtra("baro_alt",   baro_alt);
					updateIntent.putExtra("prs",        pressure);
					updateIntent.putExtra("prsnn",      pressureOffset);
					updateIntent.putExtra("cali", calibrationCount);
				}

				// ============================================================
				if (heartRate > 0)
					updateIntent.putExtra("hrt", heartRate);
				if (hrv > 0)
					updateIntent.putExtra("hrvt", hrv);
				if (artefacts > 0)
					updateIntent.putExtra("artefacts", artefacts);
				if (hrr > 0)
					updateIntent.putExtra("hrr", hrr);
				if (sdnn > 0)
					updateIntent.putExtra("sdnn", sdnn);
				if (rmssd > 0)
					updateIntent.putExtra("rmssd", rmssd);
				if (pnn50 > 0)
					updateIntent.putExtra("pnn50", pnn50);
				if (power > 0)
					updateIntent.putExtra("pwr", power);
				if (torque > 0)
					updateIntent.putExtra("trq", torque);
				if (cadence > 0)
					updateIntent.putExtra("cad", cadence);
				if (speedSensor > 0)
					updateIntent.putExtra("sensor_spd", speedSensor);
				if (distanceSensor > 0)
					updateIntent.putExtra("dst", distanceSensor);

				// lapAutoTime and lapAutoDist become milliseconds and metres. A lap can be counted
				// while not recording, but the sound and the #lap marker come only with an open
				// track; both references restart at this tick, so with 60-minute laps the next is
				// due 60 minutes later.
				boolean lapFlag = false;
				long lapInterval = 1000 * 60 * lapAutoTime;
				int lapDistance = 1000 * lapAutoDist;
				if (lapAutoMode == 1 && payloadTime > lastLapTime + lapInterval) {
					lapFlag = true;
				}
				if (lapAutoMode == 2 && totalDistance > lastLapDistance + lapDistance) {
					lapFlag = true;
				}
				if (lapFlag) {
					lapCount++;
					lastLapTime = payloadTime;
					lastLapDistance = totalDistance;
					if (trackWriter != null) {
						playSoundIndex(7);
						writeLine("#lap");
					}
					updateIntent.putExtra("lap", lapCount);
				}

				// Sent every tick, recording or not.
				sendBroadcast(updateIntent);

				if (trackWriter == null) {            // just broadcast
					// Without a track only live-tracking points are sent, with zero speed,
					// distance and ascent.
					if (liveTracking && cur_location != null)
						logPoint("point", payloadTime, cur_location, avg_alt, srtm3_alt, baro_alt,
										 0.0f, 0.0, 0.0, heartRate);
				}
				else {
					// Without a location, indoor mode adds indoorSpeed metres per tick; otherwise
					// the time since the last moved point becomes the current break, so losing GPS
					// outdoors counts toward break time.
					if (cur_location == null) {      // no GPS location
						if (indoor) {
							speed = indoorSpeed;
							totalDistance += speed;
						}
						else {
							long trackTime;
							if (lastTrackLocation != null)
								trackTime = lastTrackLocation.getTime();
							else
								trackTime = trackStartTime;
							currentBreakTime = payloadTime - trackTime;
						}

						// A zero-position record with accuracy -1 keeps the time line complete;
						// the replay counts it but adds no point.
						writeDataRecord(payloadTime,
										0.0, 0.0, 0.0,      // no GPS Signal
										-1.0f, 0.0, 0.0, 0.0,
										speed,
										0.0f,               // no pressure
										heartRate, power);

						updateStatus();
					}
					else {
						// The first location of a track only sets the reference point and the
						// start pressure.
						if (lastTrackLocation == null) {
							pressureAtStart = pressure;
							lastTrackLocation = cur_location;
						}
						else {
							long   timeDist = payloadTime - lastTrackLocation.getTime();
							double distance = cur_location.distanceTo(lastTrackLocation);
							// Movement needs the larger of pointMinDist and the current accuracy;
							// a smaller step leaves lastTrackLocation in place, so small steps are
							// measured from the same reference until together they pass the limit.
							double minAccur = accuracy < pointMinDist ? pointMinDist : accuracy;
							if (distance < minAccur) {    // zu nahe an voriger Location
								// Sound 6 plays once, on the tick where the standstill first
								// reaches breakLimit: with 10000 ms, the tick at 10 s still sees
								// currentBreakTime at about 9 s.
								if (acousticSignals && currentBreakTime < breakLimit && timeDist >= breakLimit) {
									playSoundIndex(6);
								}
								currentBreakTime = timeDist;
							}
							else {
								totalDistance += distance;

								updateAscent(0, gps_alt,   accuracy);
								updateAscent(1, srtm3_alt, accuracy);
								if (barometer != null)
									updateAscent(2, baro_alt, accuracy);

								// The first movement after a break plays sound 5 and adds the
								// whole standstill, including this last step, to the break total.
								if (currentBreakTime >= breakLimit) {
									playSoundIndex(5);
									accumulatedBreakTime += timeDist;
								}
								currentBreakTime = 0;

								lastTrackLocation = cur_location;
							}
						}
						writeDataRecord(payloadTime,
										longit, latit, gps_alt,
										accuracy, avg_alt, srtm3_alt, baro_alt,
										speed, pressure,
										heartRate, power);


						double ascent = DataService.this.ascent[0];
						if (useSrtm3)
							ascent = DataService.this.ascent[1];
						if (pressure > 0)
							ascent = DataService.this.ascent[2];

						// Points with accuracy 0 or less are not sent.
						if (liveTracking && accuracy > 0)
							logPoint("trkpoint", payloadTime, cur_location, avg_alt,
									 srtm3_alt, baro_alt, speed, totalDistance, ascent, heartRate);

						// ============================================================

						if (acousticSignals) {
							if (heartRate >= hrateAlarm) {
								hrateAlarm = 1000;
								playSoundIndex(8);
							}
							if (heartRate <= hrateLow)
								hrateAlarm = hrateLimit;


							// ascentNotify is taken before the limit handling and passed to
							// PlayAscentLimitSoundTask together with the limit index; the index
							// moves on, so each limit plays once.
							boolean ascentNotify = ascent >= ascentNextNotify;
							if (ascent >= ascentLimits[ascentLimitIndex]) {
								synchronized (DataService.this) {
									logTimed("Total Ascent Limit");
									log("ascent = " + ascent);
									log("index = " + ascentLimitIndex);
									log("");
								}
								int index = ascentLimitIndex++;
								new PlayAscentLimitSoundTask(DataService.this, ascentNotify, index).start();
							}
							// With 100 m steps, an ascent of 250 m and ascentNextNotify at 200,
							// the sound announces 200 meters and the point moves to 300; the loop
							// skips points passed by a single large jump.
							if (ascentNotify) {

								String tone = soundUris[10];
								if (tone.equals("tts")) {
									if (language.equals("Deutsch"))
										tone = format2("tts:Aufstieg:%d Meter", ascentNextNotify);
									else
										tone = format2("tts:Ascent:%d Meters", ascentNextNotify);
								}
								playSound(tone);
								while (ascent >= ascentNextNotify)
										ascentNextNotify += ascentNotifyInterval;
							}

							// distanceNextNotify is in kilometres, hence the factor 1000.
							if (totalDistance >= 1000*distanceNextNotify) {

								String tone = soundUris[9];
								if (tone.equals("tts")) {
									if (language.equals("Deutsch"))
										tone = format2("tts:Distanz:%d Kilometer", distanceNextNotify);
									else
										tone = format2("tts:Distance:%d Kilometer", distanceNextNotify);
								}
								playSound(tone);
								while (totalDistance >= 1000*distanceNextNotify)
										distanceNextNotify += distanceNotifyInterval;
							}
						}
					}                                // GPS-Signal present
				}

				updateStatus();

				// ==========================================================

				if (antTimeoutSec > 0) {
					// A device with data (timestamp not 0) silent longer than antTimeoutSec makes
					// the tick restart the scan; restartAnt clears all timestamps, so another
					// restart waits for new data first.
					final long checkIntervall = antTimeoutSec*1000;
					long time = now();

					int antError = 0;
					if (hrateTimestamp > 0 && time > hrateTimestamp + checkIntervall) {
						logTimed("ANT+ HR TIMEOUT " + antTimeoutSec);
						++antError;
					}
					if (powerTimestamp > 0 && time > powerTimestamp + checkIntervall) {
						logTimed("ANT+ PWR TIMEOUT " + antTimeoutSec);
						++antError;
					}
					if (cadenceTimestamp > 0 && time > cadenceTimestamp + checkIntervall) {
						logTimed("ANT+ CAD TIMEOUT " + antTimeoutSec);
						++antError;
					}
					if (antError > 0)
						restartAnt("TIMEOUT " + antTimeoutSec + " sec");
				}
			}

			@Override
			public void onFinish() {

			}
		};
		updateTimer.start();

		// Sends the initial state so clients see stopped or the replayed totals at once.
		broadcastProvider();
		// Without the gps folder, a high-importance popup with id 9662 reports the error from
		// Android 8 on.
		if (!gpsDir.exists())
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				BitmapFactory.decodeResource(getResources(), R.drawable.strackslogo);
				int notifyID = 9662;
				String CHANNEL_ID = "sTracks_Popup_Channel_ID";
				NotificationCompat.Builder popupBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
				popupBuilder.setSmallIcon(R.drawable.notificationbig);
				popupBuilder.setContentTitle("sTracks Error");
				popupBuilder.setContentText("App-Folder not existing.");
				popupBuilder.setColor(0xffa00000);
				NotificationCompat.BigTextStyle bigtextstyle =
						   new NotificationCompat.BigTextStyle();
				bigtextstyle.bigText("App-Folder not existing.");

				popupBuilder.setStyle(bigtextstyle);
				notificationManager.notify(notifyID, popupBuilder.build());
			}
	}

	@Override
	public void onDestroy() {
		// The timer is cancelled first so no tick runs against listeners being removed. About 500
		// ms later a daemon thread kills the process, which ends every thread and listener of the
		// app.
		logTimed("onDestroy");
		updateTimer.cancel();
		notificationManager.cancel(9660);
		notificationManager.cancel(9662);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {     // 7.0
			if (nmeaListener != null)
				locationManager.removeNmeaListener(nmeaListener);
		} else {
			if (gpsNmeaListener != null) {
				try {
					Method method = LocationManager.class.getMethod("removeNmeaListener",
												  GpsStatus.NmeaListener.class);
					method.invoke(locationManager, gpsNmeaListener);
				} catch (Exception e) {
				}
			}
		}

		locationManager.removeUpdates(locationListener);
		unregisterReceiver(batteryReceiver);
		unregisterReceiver(networkReceiver);

		wakeLock.release();

		// ProviderService is stopped together with this service.
		Intent providerIntent = new Intent(this, ProviderService.class);
		stopService(providerIntent);
		super.onDestroy();

		log("killProcess");
		BackgroundTask task = new BackgroundTask() {
			@Override
			public void doInBackground() {
				try { Thread.sleep(500); }
				catch (InterruptedException e) { }
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		};
		task.setDaemon(true);
		task.start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered; clients reach the service through startService intents and
		// listen to its broadcasts.
		logTimed("onBind");

		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		logTimed("onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory() {
		logTimed("onLowMemory");
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system restart the service after it was killed; such a restart can
		// bring a null intent, which gives an empty command and only the status update at the end.
		super.onStartCommand(intent, Service.START_STICKY, startId);

		String cmd = "";
		String param1 = "";
		String param2 = "";
		if (intent != null) {
			cmd    = intent.hasExtra("cmd")    ? intent.getStringExtra("cmd")    : "";
			param1 = intent.hasExtra("param1") ? intent.getStringExtra("param1") : "";
			param2 = intent.hasExtra("param2") ? intent.getStringExtra("param2") : "";
		}

		// update_config is logged without parameters because param1 holds all settings; each one
		// is logged on its own below.
		if (cmd.equals("update_config")) {
			logTimed("cmd: " + cmd);
		}
		else {
			logTimed("cmd: " + cmd + " " + param1 + " " + param2);
		}

		// =========================================================================

		if (cmd.equals("load_current_course")) {
			CourseData crs = new CourseData();
			course = crs;
			// TrackPointListener fills the list from current_course.trk.
			ArrayList<CoursePoint> list = new ArrayList<>();
			new TrackPointListener(crs, currentCourseFile, list).read();
			crs.points = list.toArray(new CoursePoint[list.size()]);
			courseIndex = 0;
			// Until a fix finds the closest point, the course's start is it.
			courseLocation = crs.points.length > 0 ? crs.points[0].location : null;

			log("");
			log("Load Course  " + course.name);
			log("size =  " + course.points.length);
			// A course without points is none: the timer would index its first point.
			if (crs.points.length == 0)
				course = null;
		}

		else if (cmd.equals("update_config")) {
			// param1 holds key=value pairs separated by semicolons, such as
			// live_tracking=true;break_limit=15000. A pair without exactly one equals sign gets an
			// empty value. Changes go to the fields only, not to the preferences.
			String[] params = param1.split(";");
			for (int i=0; i<params.length; i++) {
				String param = params[i];
				log(param);
				String[] keyvalue = param.split("=");
				String key   = keyvalue[0];
				String value = "";
				if (keyvalue.length == 2)
					value = keyvalue[1];

				if (key.equals("user")) {
					userName = value;
					trackingName = value;
					continue;
				}
				if (key.equals("live_tracking")) {
					liveTracking = value.equals("true");
					continue;
				}
				if (key.equals("acoustic_signals_enabled")) {
					acousticSignals = value.equals("true");
					continue;
				}
				if (key.equals("server_host")) {
					serverHost = value;
					continue;
				}
				if (key.equals("srtm3_url")) {
					srtmUrl = value;
					continue;
				}
				if (key.equals("use_srtm3_altitude")) {
					useSrtm3 = value.equals("true");
					continue;
				}
				if (key.equals("use_barometer_altitude")) {
					useBaro = value.equals("true");
					continue;
				}
				if (key.equals("accuracy_filter")) {
					accuracyFilter = Float.parseFloat(value);
					continue;
				}
				if (key.equals("ascent_eps")) {
					ascentEps = Float.parseFloat(value);
					continue;
				}

				if (key.equals("srtm3_calibration_dist")) {
					srtmCalibDist = Float.parseFloat(value);
					continue;
				}
		
				if (key.equals("point_mindist")) {
					pointMinDist = Float.parseFloat(value);
					continue;
				}
				if (key.equals("break_limit")) {
					breakLimit  = Long.parseLong(value);
					continue;
				}
				// Keys sound_uri0 to sound_uri15 replace one entry; any other number shows a
				// toast.
				if (key.startsWith("sound_uri")) {
					int m = -1;
					try { m = Integer.parseInt(key.replace("sound_uri", "")); }
					catch (NumberFormatException e) { }
					if (m >= 0 && m < soundUris.length) {
						soundUris[m] = value;
					}
					else {
						toast("sound: illegal index = " + m);
					}
					continue;
				}
				// A new heart rate limit also rearms the alarm at that limit.
				if (key.equals("user_hrate_limit")) {
					int limit = Integer.parseInt(value);
					hrateLimit = limit;
					hrateLow   = limit - 10;
					hrateAlarm = limit;
				}

				// Three space-separated values such as 1000 1500 2000; ascentLimitIndex and the
				// notify points are not recalculated.
				if (key.equals("ascent_limits")) {
					String[] sl = value.split(" ");
					ascentLimits[0] = Integer.parseInt(sl[0].trim());
					ascentLimits[1] = Integer.parseInt(sl[1].trim());
					ascentLimits[2] = Integer.parseInt(sl[2].trim());
				}
				else
				if (key.equals("ascent_notify_interval")) {
					ascentNotifyInterval = Integer.parseInt(value);
				}
				else
				if (key.equals("distance_notify_interval")) {
					distanceNotifyInterval = Integer.parseInt(value);
				}
			}
			log("");
		}

		else if (cmd.equals("login")) {
			// login and logout set both names, so an empty name after logout also stops
			// live-tracking uploads.
			userName = param1;
			trackingName = param1;
		}

		else if (cmd.equals("logout")) {
			userName = "";
			trackingName = "";
		}

		// =========================================================================

		else if (cmd.equals("gps")) {
			// gpsOn is reset so the next valid RMC sentence announces GPS again.
			if (param1.equals("enable")) {
				gpsEnabled = true;
				gpsOn = false;
				
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					   									locationInterval,
					   									0.0f,
					   									locationListener);
			}

			// The device manager is told that GPS is off and GPS is reported unavailable; location
			// updates keep running.
			if (param1.equals("disable")) {
				gpsEnabled = false;
				antService.onGpsDisabled();
				
				setGpsEnabled(false, "cmd");
			}
		}

		// =========================================================================

		else if (cmd.equals("baro_calibrate")) {
			// param1 is the user's altitude in metres. No location is passed, so the 3 m check and
			// lastCalibrationLocation are untouched, and accuracy 0 passes the accuracy limit.
			calibrate("User", Float.parseFloat(param1), null, 0.0, 0.0f);
		}

		// =========================================================================

		else if (cmd.equals("sound")) {
			// A test sound plays even when acoustic signals are off, by enabling them for this
			// call only; an empty param1 plays the system default.
			String uri = param1.equals("") ? "default" : param1;
			boolean saved_acoustic_signals = acousticSignals;
			acousticSignals = true;
			playSound(uri);
			acousticSignals = saved_acoustic_signals;
		}

		// =========================================================================

		else if (cmd.equals("speak")) {
			speak(param1, param2);
		}

		// =========================================================================

		else if (cmd.equals("ant_update")) {
			antService.update();
		}

		else if (cmd.equals("ant_reset_hrv")) {
			// param1 gives the HRV window in seconds, 120 when it does not parse.
			int seconds = 120;
			try { seconds = Integer.parseInt(param1); }
			catch (NumberFormatException e) { }
			antService.reset();
			antService.resetHrv(seconds);
		}

		// =========================================================================

		else if (cmd.equals("ant_start")) {
			// Timestamps of the rescanned devices are cleared so the timeout check waits for their
			// first data.
			antService.reset();
			if (param1.equals("all")) {
				antService.startScan("all");
				hrateTimestamp   = 0;
				powerTimestamp   = 0;
				cadenceTimestamp = 0;
			}
			else
			if (param1.equals("hrate")) {
				antService.startScan("hrate");
				hrateTimestamp   = 0;
			}
			else
			if (param1.equals("power")) {
				antService.startScan("power");
				powerTimestamp   = 0;
			}
			else
			if (param1.equals("cadence")) {
				antService.startScan("cadence");
				cadenceTimestamp   = 0;
			}
		}

		// =========================================================================

		else if (cmd.equals("ant_stop")) {
			if (param1.equals("all"))
				antService.stop("all");
			else
			if (param1.equals("hrate"))
				antService.stopHrate();
			else
			if (param1.equals("power"))
				antService.stopPower();
			else
			if (param1.equals("cadence"))
				antService.stopCadence();
		}

		// =========================================================================

		else if (cmd.equals("ant_restart")) {
			// disconnect also forgets the remembered device names and connect counts before the
			// restart.
			if (param1.equals("disconnect")) {
				hrateName = ""; hrateConnects = 0;
				powerName = ""; powerConnects = 0;
				cadenceName = ""; cadenceConnects = 0;
			}
			restartAnt("user reset");
		}

		// =========================================================================

		else if (cmd.equals("ant_connect")) {
			if (param1.equals("hrate"))
				antService.connectHrate(param2);
			if (param1.equals("power"))
				antService.connectPower(param2);
			if (param1.equals("cadence"))
				antService.connectCadence(param2);
		}

		// =========================================================================

		else if (cmd.equals("ant_disconnect")) {
			if (param1.equals("hrate")) {
				hrateName = "";
				hrateTimestamp = 0;
				antService.disconnectHrate();
			}
			else
			if (param1.equals("power")) {
				powerName = "";
				powerTimestamp = 0;
				antService.disconnectPower();
			}
			else
			if (param1.equals("cadence")) {
				cadenceName = "";
				cadenceTimestamp = 0;
				antService.disconnectCadence();
			}
		}

		// =========================================================================

		else if (cmd.equals("ant_pwr_calibrate")) {
			antService.calibratePower();
		}

		else if (cmd.equals("ant_pwr_auto_zero")) {
			antService.setPowerAutoZero(true);
		}

		// =========================================================================

		else if (cmd.equals("exit")
				   || (cmd.equals("disconnect") && trackWriter == null)) {
			// A leftover current track would make the next start replay it, so it is renamed to
			// stopped_track.gps first. stopSelf leads to onDestroy, which ends the process;
			// disconnect takes this path only when no track is recorded.
			if (currentTrackFile.exists()) {
				File killedFile = new File(gpsDir, "stopped_track.gps");
				currentTrackFile.renameTo(killedFile);
				handler.post(new ShowColoredMessageRunnable(this,
												"service: gps_file should not exist."));
			}
			broadcastProvider();
			uploadTracking("service_stop");
			stopSelf();
		}

		else if (cmd.equals("stop_self")) {
			stopSelf();
		}
		else
		if (cmd.equals("connect")) {
			// After 2 s the current GPS and network states are sent again so a newly connected
			// client receives them; a recording gets a #resuming marker.
			new BackgroundTask() {
				@Override
				public void doInBackground() {
					try { Thread.sleep( 2000 ); }
					catch(InterruptedException ex) { }

					log("");
					broadcastDevice("gps", 0,
									gpsOn ? "available" : "unavailable",
									"start");
					broadcastDevice("network", 0,
									wifiAvailable ? "available" : "unavailable",
									"wifi");
					broadcastDevice("network", 0,
									mobileAvailable ? "available" : "unavailable",
									"mobile");
				}
			}.start();

			if (trackWriter != null)
				writeLine("#resuming");
		}

		// ============================================================================

		else if (cmd.equals("begin") || cmd.equals("resume")) {
			// Both set the name; begin starts from scratch, resume keeps the counters and only
			// reopens the file.
			trackName = param1;
			shortTrackName = param1;
			if (param1.length() > 16) {
				shortTrackName = shortTrackName.substring(0, 16);
			}
			if (cmd.equals("begin")) {
				logTimed("track_begin");
				lapCount = 0;
				lastLapTime = now();
				lastLapDistance = 0.0;

				pointCount = 0;
				if (trackWriter != null) {
					try { trackWriter.close(); }
					catch (IOException e) {
						log("track_begin: " + e.toString());
					}
				}
				trackWriter = null;
				// A new FileWriter empties any earlier current_track.gps. The first line must be
				// the track name and the second the GPS flag, as the replay reads them in that
				// order.
				try { trackWriter = new FileWriter(currentTrackFile); }
				catch (IOException e) {
					log("track_begin: " + e.toString());
				}

				writeLine(trackName);
				if (gpsEnabled)
					writeLine("gps:enabled");
				else
					writeLine("gps:disabled");
				writeLine("# t lon lat alt acc gps_alt srtm3_alt baro_alt spd prs hrt pwr");

				trackStartTime = now();
				currentTime = trackStartTime;
				currentBreakTime = 0;
				accumulatedBreakTime = 0;
				totalDistance = 0.0;
				lastTrackLocation = null;

				// Distance, break, ascent and notify state start over; -9999 makes updateAscent
				// take the first altitude as its reference.
				for (int i=0; i<3; i++) {
					lastAscentAlt[i] = -9999.0;
					lastAscentDist[i] = 0;
					ascent[i] = 0.0;
					descent[i] = 0.0;
				}
				ascentLimitIndex = 0;
				ascentNextNotify = ascentNotifyInterval;
				distanceNextNotify = distanceNotifyInterval;

				uploadTracking("trk_begin " + trackName);
			}
			else
				resumeTrack();
		}

		else if (cmd.equals("finish")) {
			// Logs a track summary and, while recording, renames the track file after the name on
			// its first line, copies the service log next to it and trims the gps folder to 50
			// files.
			long total_time = movingTime();
			long break_time = breakTime();
			float pressureChange = pressure - pressureAtStart;

			log("");
			logTimed(trackName);
			log("");
			log("GPS   Count   = " + gpsCount);
			log("Point Number  = " + pointCount);
			log("Total Time    = " + formatDuration(total_time));
			log("Break Time    = " + formatDuration(break_time));
			log("Distance      = " + format2("%.1f km", totalDistance/1000.0));

			log("");
			log(format2("Ascent[GPS]  = %.1f m   (%.2f)", ascent[0], 12.5f));
			log(format2("Ascent[SRTM3]= %.1f m   (%.2f)", ascent[1], 4.5f));
			log(format2("Ascent[BARO] = %.1f m   (%.2f)", ascent[2], 0.65f));

			log("");
			log("Calibration Summary");
			log(format2("count = %d", calibrationCount));
			log(format2("delta = %.1f m", baroDelta));
			log(format2("total = %.1f m", baroTotal));
			log(format2("bdiff = %.1f hPa  (%.1f m)", pressureChange, pressureChange/0.125f));
			log("");

			if (trackWriter != null) {
				if (currentTrackFile.exists()) {
					BufferedReader reader = null;
					String s = "track_save";
					try {
						reader = new BufferedReader(new FileReader(currentTrackFile));
						s = reader.readLine();
					}
					catch (IOException e) {
						log(e.toString());
					}
					if (reader != null) {
						try { reader.close(); }
						catch (IOException e) {
							log(e.toString());
						}
					}
					s = s.trim();
					// The name from the first line gives both file names, name.gps for the track
					// and name.log for the copied service log.
					File saveFile = new File(gpsDir, s+".gps");
					currentTrackFile.renameTo(saveFile);

					saveFile = new File(gpsDir, s+".log");
					try {
						FileInputStream from = new FileInputStream(serviceLogFile);
						FileOutputStream to = new FileOutputStream(saveFile);
						byte[] buffer = new byte[1024];
						int count;
						while ((count = from.read(buffer)) != -1)
							to.write(buffer, 0, count);
						from.close();
						to.close();
					}
					catch(IOException e) {
						log("copy_file: " + e.toString());
					}

					// After sorting with FileNameComparator, the first files.length - 50 entries
					// are deleted unless their names start with current_track; with 53 files, 3
					// entries are checked.
					File[] files = gpsDir.listFiles();    // Anzahl der Dateien beschränken
					Arrays.sort(files, new FileNameComparator(this));
					for (int i=0, nLimit=files.length-50; i < nLimit; i++) {
						if (!files[i].getName().startsWith("current_track"))
							files[i].delete();
					}
				}
				// Closing the track and setting trackWriter to null switches the tick back to
				// broadcast-only mode.
				uploadTracking("trk_finish");
				trackName = "";
				shortTrackName = "";
				try { trackWriter.close(); }
				catch (IOException e) {
					log("track_finish: " + e.toString());
				}
				trackWriter = null;
				broadcastProvider();
			}
		}

		else if (cmd.equals("stop")) {
			// stop and start write markers with the last tick time; the replay skips # lines.
			writeLine("#stop " + currentTime);
		}

		else if (cmd.equals("start")) {
			// param1 indoor selects indoor mode; param2 is the indoor speed in km/h, 25 when it
			// does not parse, so 18 gives 5 m/s.
			indoor = param1.equals("indoor");
			float kmh = 25.0f;
			try { kmh = Float.parseFloat(param2); }
			catch (NumberFormatException e) { }
			indoorSpeed = kmh/3.6f;
			
			writeLine("#start " + currentTime);
		}

		else if (cmd.equals("lap")) {
			// A manual lap plays the lap sound and writes the marker; lapCount and the lap
			// references stay as they are.
			playSoundIndex(7);
			writeLine("#lap");
		}

		// =========================================================================

		updateStatus();
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		logTimed("onTaskRemoved");
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onTrimMemory(int level) {
		// Only changes of level are logged.
		if (level != trimLevel)
			logTimed("onTrimMemory  level = " + level);
		trimLevel = level;
		super.onTrimMemory(level);
	}

	/**
	 * Timestamps are cleared so the timeout check waits for new data. The scan is restarted 2 s later
	 * by AntStarter, with a new listener.
	 */
	void restartAnt(String reason) {
		++restartCount;
		hrateTimestamp   = 0;
		powerTimestamp   = 0;
		cadenceTimestamp = 0;
		logTimed("ANT:Restart " + restartCount + " " + reason);
		antService.stop("all");
		new AntStarter().start();
	}

	/**
	 * Starts a new ANT+ listener after 2 s, so a failure that repeats does not restart at once.
	 */
	class AntStarter extends BackgroundTask {
		final DataService service = DataService.this;

		@Override
		public void doInBackground() {
			new StartAntScanRunnable(this).run();
		}
	}

	// ============================================================

	private long lastLogTime = 0;
	/**
	 * Position and time of the last point that passed the throttle in logPoint.
	 */
	private Location lastLogLocation = null;

	void logPoint(String payload_type, long payload_time, Location location,
							  double gps_alt, double srtm3_alt, double baro_alt,
							  float speed, double dist, double ascent,
							  int heartRate) {
		// Sends a live-tracking point when the last one is at least 30 m or 5 s away. The altitude
		// is srtm unless disabled or missing, then the averaged GPS altitude, and the barometer
		// wins when present; with no altitude at all nothing is sent.
		double longit = location.getLongitude();
		double latit  = location.getLatitude();
		float  accuracy = location.getAccuracy();

		double altitude = srtm3_alt;
		if (!useSrtm3 || altitude == -9999.0)
			altitude = gps_alt;
		if (pressure > 0 && baro_alt != -9999.0)
			altitude = baro_alt;
		if (altitude == -9999.0)
			return;

		double delta_dist = 0.0;
		double delta_time = 0.0;
		if (lastLogLocation != null) {
			delta_dist = location.distanceTo(lastLogLocation);
			delta_time = payload_time - lastLogTime;
		}
		if (lastLogLocation == null
				   || delta_dist >= 30.0
				   || delta_time >= 5000) {

			// Until the server has accepted a message, each due point sends trk_begin instead,
			// which sets trackingSent on success; the point itself is dropped then, but
			// lastLogLocation still moves.
			if (connected && !trackingName.equals("")) {
				if (!trackingSent)
					uploadTracking("trk_begin " + trackName);
				else {
					// A batteryLevel of 0.45 gives 45.
					double batteryPercent = batteryLevel * 100.0f;
					int battery = (int)(batteryPercent + 0.5);
					long t = payload_time / 1000;
					// Space-separated fields: tracking name, version, payload type, time in
					// seconds, lon, lat, altitude, accuracy, speed, distance, ascent, heart rate,
					// battery percent.
					String message = format2("%s %s %s %d %.6f %.6f %.1f %.2f %.2f %.1f %.1f %d %d",
								 trackingName, appVersion, payload_type, t,
								 longit, latit, altitude,
								 accuracy, speed, dist,
								 ascent, heartRate, battery);
					new SendTrackingDataTask(this, message).start();
				}
			}
			lastLogLocation  = location;
			lastLogTime = payload_time;
		}
	}

	// ============================================================

	void resumeTrack() {
		// Tells clients the GPS state and reopens current_track.gps in append mode.
		logTimed("track_resume");
		broadcastDevice("gps", 0, gpsOn ? "available" : "unavailable", "resume");
		if (trackWriter != null) {
			try { trackWriter.close(); }
			catch (IOException e) {
				log("track_resume: " + e.toString());
			}
		}
		trackWriter = null;
		try { trackWriter = new FileWriter(currentTrackFile, true); }
		catch (IOException e) {
			log("track_resume: " + e.toString());
		}
	}

	void broadcastDevice(String deviceName, int deviceID, String deviceState, String data) {
		// USER_CANCELLED is shortened to user. The id appears in the log only when positive; the
		// intent carries all four values.
		if (data != null && data.equals("USER_CANCELLED"))
			data = "user";

		if (deviceID > 0) {
			logTimed(format2("dev: %s(%d) %s %s", deviceName, deviceID, deviceState, data));
		}
		else {
			logTimed(format2("dev: %s %s %s", deviceName, deviceState, data));
		}
		Intent intent = new Intent("STRACKS_UPDATE_DEVICE_MESSAGE");
		intent.putExtra("device", deviceName);
		intent.putExtra("id", deviceID);
		intent.putExtra("msg", deviceState);
		intent.putExtra("val", data);
		sendBroadcast(intent);
	}

	void setGpsEnabled(boolean state, String cause) {
		// Repeated calls with the same state do nothing, so each transition plays its sound once.
		// The status notification is refreshed here only without a track; updateStatus handles it
		// while recording.
		if (state == gpsOn)
			return;

		if (state) {
			broadcastDevice("gps", 0, "available", cause);
			playSoundIndex(3);
		}
		else {
			broadcastDevice("gps", 0, "unavailable", cause);
			playSoundIndex(4);
		}
		gpsOn = state;

		if (trackWriter == null) {
			showStatusNotification();
		}
	}

	// ============================================================

	long movingTime() {
		// Elapsed time minus finished breaks, minus the current standstill once it counts as a
		// break, and one more millisecond, clamped at zero. One hour elapsed with 10 minutes of
		// breaks and a running 20 s break (limit 10 s) gives 2979999 ms.
		long timeInterval = currentTime - trackStartTime - 1 - accumulatedBreakTime;
		if (currentBreakTime >= breakLimit)
			timeInterval -= currentBreakTime;

		if (timeInterval < 0)
			timeInterval = 0;
		return timeInterval;
	}

	long breakTime() {
		// A standstill shorter than breakLimit is not yet break time.
		if (currentBreakTime >= breakLimit)
			return accumulatedBreakTime + currentBreakTime;
		else
			return accumulatedBreakTime;
	}

	// ============================================================

	void updateStatus() {
		// Only while recording: builds the notification from moving time, break time, distance,
		// ascent and average speed, then sends the provider broadcast.
		if (trackWriter != null) {
			long total_time  = movingTime();
			long break_time  = breakTime();

			// Metres per millisecond times 3600 gives km/h: 12000 m in 3600000 ms gives 12.
			double average_speed = 0.0;
			if (total_time > 0)
				average_speed = 3600.0*totalDistance/total_time;

			double ascent = this.ascent[0];
			if (useSrtm3)
				ascent = this.ascent[1];
			if (this.pressure != 0.0)
				ascent = this.ascent[2];

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm");
			String title = sdf.format(trackStartTime) + "   ";
			String detailText = title;
			title += formatDuration(total_time);
			if (indoor) {
				detailText += "     " + formatDuration(total_time);
			}
			else {
				detailText += "     " + formatDuration(total_time);

				// Break time as mm:ss below one hour, else as h:mm:ss.
				long t = break_time / 1000;
				int hrs = (int)(t / 3600);
				t -= hrs*3600;
				int min = (int)(t / 60);
				int sec = (int)(t - min*60);
				if (hrs == 0)
					detailText += format2("     %02d:%02d", min, sec);
				else
					detailText += format2("     %d:%02d:%02d", hrs, min, sec);
			}

			String statsText;
			// Under 1 km in whole metres, under 10 km with two decimals, above that with one: 850
			// gives 850 m, 4321 gives 4.32 km, 12345 gives 12.3 km.
			if (totalDistance < 1000.0)
				statsText = format2("%.0f m ", totalDistance);
			else
			if (totalDistance < 10000.0)
				statsText = format2("%.2f km", totalDistance/1000.0);
			else
				statsText = format2("%.1f km", totalDistance/1000.0);
			
			statsText += format2("     %4.0f \u2191m", ascent);
			statsText += format2("     %4.1f km/h", average_speed);

			showNotification(title, statsText);
			broadcastProvider();
		}
	}

	// ============================================================

	void broadcastProvider() {
		// Summary broadcast sent at startup, on exit, on each status update while recording and on
		// finish. State is stopped without a track, break once the standstill exceeds breakLimit,
		// else moving.
		String state = "";
		long   total_time = movingTime();
		long   break_time = breakTime();

		double totalAscent = 0.0;
		if (pressure != 0.0)
			totalAscent = ascent[2];
		else
		if (useSrtm3)
			totalAscent = ascent[1];
		else
			totalAscent = ascent[0];

		if (trackWriter == null)        // stopped
			state = "stopped";
		else {
			if (currentBreakTime > breakLimit)
				state = "break";
			else
				state = "moving";
		}
		// name is the start time to the minute, not the track name.
		String dateStr = new SimpleDateFormat("yyyy-MM-dd-HH:mm").format(trackStartTime);

		Intent i = new Intent("STRACKS_UPDATE_PROVIDER");
		i.putExtra("state", state);
		i.putExtra("name",  dateStr);
		i.putExtra("time",  total_time);
		i.putExtra("break", break_time);
		i.putExtra("dist",  totalDistance);
		i.putExtra("alt",   baroAltitude());
		i.putExtra("asc",   totalAscent);
		i.putExtra("spd",   speed);
		i.putExtra("hrt", heartRate);
		i.putExtra("hrtmax", maxHrt);
		i.putExtra("pwr", power);

		CourseData crs = course;
		if (crs != null) {
			int idx = courseIndex;
			if (idx != -1) {
				double courseDist   = crs.points[idx].distance;
				double courseAscent = crs.points[idx].ascent;
				i.putExtra("crs_index", idx);
				i.putExtra("crs_lon", courseLocation.getLongitude());
				i.putExtra("crs_lat", courseLocation.getLatitude());
				i.putExtra("crs_dst", courseDist);
				i.putExtra("crs_asc", courseAscent);
				i.putExtra("crs_closest_dst", courseClosestDist);
				i.putExtra("crs_on_track", onCourse);
			}
		}

		sendBroadcast(i);
	}

	double baroAltitude() {
		// In mock mode the mock altitude is returned as is; otherwise a barometric altitude needs
		// a pressure and at least one calibration, and -9999 is returned without them.
		double altitude = -9999.0;
		if (currentLocation != null && mockProvider) {
			altitude = currentLocation.getAltitude();
		}
		else
		if (pressure != 0.0 && calibrationCount != 0) {
			// The logarithm of the offset-corrected pressure relative to seaLevelPressure, scaled
			// by the same factor calibrate uses, so the result equals the calibration altitude at
			// the calibration pressure and follows pressure changes from there.
			altitude = +(-100*seaLevelPressure)/12.654900000000001
					   * (Math.log((double)(seaLevelPressure - pressureOffset + pressure)/seaLevelPressure));

			// reduce the calibration delta stepwise
			if (Math.abs(baroDelta) > 0.25) {
				// Each call moves baroDelta 0.25 m toward zero and sets it to 0, with a log line,
				// once it is within 0.25 m.
				if (baroDelta > 0)
					baroDelta -= 0.25;
				else
					baroDelta += 0.25;
				if (Math.abs(baroDelta) <= 0.25) {
					baroDelta = 0.0;
					logTimed("calibration: delta = 0");
				}
			}
			altitude -= baroDelta;
		}
		return altitude;
	}

	// ============================================================

	void updateAscent(int index, double altitude, float accuracy) {
		// Adds altitude changes of one source to its ascent or descent. The change since the
		// reference must reach the source's minimum step, and the track must have moved at least
		// max(pointMinDist, accuracy) since then; a change steeper than 50 percent is not counted
		// but still becomes the new reference. A mock GPS source uses the barometer step.
		double min_delta = 0.0;
		switch (index) {
			case 0: min_delta = mockProvider ? ascentEps*0.65f : ascentEps*12.5f;  break;
			case 1: min_delta = ascentEps*4.5f;  break;
			case 2: min_delta = ascentEps*0.65f; break;
			case 3: min_delta = 0.0;             break;
			default: min_delta = 1.0;            break;
		}
		if (altitude == -9999.0)
			return;

		if (lastAscentAlt[index] == -9999.0) {
			lastAscentAlt[index]  = altitude;
			lastAscentDist[index] = totalDistance;
			return;
		}

		double diff = totalDistance - lastAscentDist[index];
		if (diff < (accuracy < pointMinDist ? pointMinDist : accuracy))
			return;

		// With ascentEps 5 on the barometer (3.25 m): from 500 m at 1000 m distance to 504 m at
		// 1050 m, delta 4 and slope 0.08 add 4 m; a rise of 30 m over the same 50 m has slope 0.6
		// and is not counted.
		double delta = altitude - lastAscentAlt[index];
		double slope = delta / diff;
		if (Math.abs(delta) >= min_delta) {
			if (Math.abs(slope) < 0.50) {
				if (delta > 0)
					ascent[index] += delta;
				if (delta < 0)
					descent[index] -= delta;
			}
			lastAscentAlt[index]  = altitude;
			lastAscentDist[index] = totalDistance;
		}
	}

	// ============================================================

	public void toast(String text) {
		// Posts to the main handler, so it can be called from any thread.
		handler.post(new ShowColoredMessageRunnable(this,
												text));
	}

	void uploadTracking(final String message) {
		// Needs a connection, live tracking and a tracking name. trackingSent is cleared at once
		// and set again only after the server answers ok or with an empty reply.
		if (!connected)
			return;

		if (!liveTracking)
			return;

		if (trackingName.equals(""))
			return;

		synchronized (this) {
			logTimed("tracking: " + message);
		}
		trackingSent = false;
		new BackgroundTask() {
			@Override
			public void doInBackground() {
				HttpClient client = new HttpClient();
				// The client timeout is 5000 ms; a failed connect ends the task without a log
				// line.
				client.setTimeout(5*1000);

				if (!client.connect(serverHost, port)) {
					return;
				}
				// Tracking name, version with two decimals, then the message text.
				client.send(format2("%s %.2f %s",
									 trackingName, appVersion, message));
				String response = client.receive();
				if (!response.equals("ok") && !response.equals("")) {
					log("send_tracking_cmd: " + response);
					client.close();
					return;
				}
				client.close();
				trackingSent = true;
			}
		}.start();
	}

	String formatDuration(long deltaTime) {
		// Truncates to whole seconds: 3725000 ms gives 01:02:05. Hours are not limited to two
		// digits.
		int secs  = (int) (deltaTime / 1000);
		int hours = secs / 3600;
		secs -= hours * 3600;
		int minutes = secs / 60;
		secs -= minutes * 60;
		return format2("%02d:%02d:%02d", hours, minutes, secs);
	}

	String format2(String format, Object... args) {
		// Locale.US keeps the decimal separator a dot on every device, which the track file parser
		// relies on.
		return String.format(Locale.US, format, args);
	}

	BroadcastReceiver networkReceiver;
	/**
	 * Written by the network receiver; connected is true while Wi-Fi or mobile data is active and
	 * gates uploads.
	 */
	boolean wifiAvailable   = false;
	boolean mobileAvailable = false;
	boolean connected       = false;
}
