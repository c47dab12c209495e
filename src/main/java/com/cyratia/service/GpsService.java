/*
 * Foreground service that replays a recorded GPS file as mock locations. onCreate builds the
 * ongoing notification and enters the foreground. Each start intent carries a command. "play"
 * checks the mock-location permission, copies the given file into the player's working file,
 * registers a test "gps" provider and starts a GpsPlayerTask. "stop" stops the player and ends the
 * service. While the player's working file exists, a new play is refused with a toast, and the
 * notification's stop button sends the same stop command back to this service.
 */
package com.cyratia.service;

import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cyratia.stracks.R;

public class GpsService extends Service
{
	NotificationManagerCompat notificationManager;
	NotificationCompat.Builder notificationBuilder;

	/**
	 * Bound to the main looper, so posted runnables such as toasts run on the UI thread.
	 */
	Handler handler = new Handler(Looper.getMainLooper());
	File filesDir;
	File gpsDir;

	GpsPlayer player;

	private void logMessage(String s)
	{
		// An empty string is replaced by a space, so calls with "" log a single space.
		if(s.equals("")) s = " ";
		Log.v("GpsService",s);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		logMessage("onBind");
		// Returning null means clients cannot bind, so the service is driven through start
		// intents.
		return null;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		logMessage("onTaskRemoved");
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		logMessage("onConfigurationChanged: " + newConfig.toString());
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		getPackageManager();
		util.HtmlUtil.setup(this);

		filesDir = getFilesDir();
		gpsDir   = new File(filesDir,"gps");
		// An existing current_track.gps is treated as a restart; here that only changes the log
		// lines.
		boolean restarted = new File(gpsDir, "current_track.gps").exists();

		player = new GpsPlayer(this);

		if(restarted)  logMessage("onCreate (RESTART)");
		else           logMessage("onCreate");
		logMessage("");

		logMessage("start notification");
		notificationManager = NotificationManagerCompat.from(this);
		int sdk = Build.VERSION.SDK_INT;

		// Before Android O notification channels do not exist and the id is ignored. From O on,
		// the channel must be created first, here with low importance.
		if(sdk < Build.VERSION_CODES.O)
		{
			notificationBuilder = new NotificationCompat.Builder(this, "GPS_Service_ID");
		}
		else
		{
			NotificationChannel serviceChannel = new NotificationChannel(
				"GPS_Service_ID",
				"sTracks GPS Service",
				NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(serviceChannel);
			notificationBuilder = new NotificationCompat.Builder(this, "GPS_Service_ID");
		}

		if(sdk >= Build.VERSION_CODES.LOLLIPOP) notificationBuilder.setColor(Color.WHITE);
		notificationBuilder.setSmallIcon(R.drawable.ic_stat_icon);
		notificationBuilder.setOngoing(true);
		showNotification("GPS Player","");
		// startForeground uses the same id 9662 as showNotification and the cancel in onDestroy,
		// so all three act on one notification.
		startForeground(9662,notificationBuilder.build());

		if(restarted) logMessage("Service Restart");
		logMessage("onCreate finished");
		logMessage("");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// These defaults apply for any missing extra, and for a null intent, which Android passes
		// when it restarts a START_STICKY service.
		float   speed    = 1.0f;
		float   accuracy = 5.0f;
		int     start    = 0;
		boolean skip     = true;
		String  command  = "";
		String  fname    = null;

		if(intent != null)
		{
			if(intent.hasExtra("cmd"))    command  = intent.getStringExtra("cmd");
			if(intent.hasExtra("skip"))   skip     = intent.getBooleanExtra("skip",     true);
			if(intent.hasExtra("file"))   fname    = intent.getStringExtra ("file");
			if(intent.hasExtra("speed"))  speed    = intent.getFloatExtra  ("speed",    1.0f);
			if(intent.hasExtra("start"))  start    = intent.getIntExtra    ("start",    0);
			if(intent.hasExtra("accuracy"))accuracy= intent.getFloatExtra  ("accuracy",5.0f);
		}

		logMessage("");
		logMessage("onStartCommand "+new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss").
			format(new GregorianCalendar().getTime()));
		logMessage("command = " + command);
		logMessage("fname  = " + fname);
		logMessage("speed  = " + speed);
		logMessage("start  = " + start);

		if(command.equals("play"))
		{
			// check whether this app may provide mock locations
			boolean mockEnabled;

			// Any exception counts as not enabled, including the NullPointerException raised when
			// the old setting is absent and getString returns null.
			try
			{
				// Below Android M mock locations are a global developer setting read as a string;
				// from M on they are an app op checked for this app's uid and package.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				{
					mockEnabled =
						!Settings.Secure.getString(
							getContentResolver(), "mock_location").equals("0");
				}
				else
				{
					AppOpsManager opsManager =
						(AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
					int mode = opsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION,
						Process.myUid(), getPackageName());
					mockEnabled = (mode == AppOpsManager.MODE_ALLOWED);
				}
			}
			catch(Exception ignore)
			{
				mockEnabled = false;
			}

			if(!mockEnabled)
			{
				handler.post(new ShowGpsToastRunnable(this,"Mock Location not enabled"));
				// Without permission the service stops itself after posting the toast.
				this.stopSelf();
			}
			else
			{
				File gpsFile = new File(fname);
				// After a stop the service ends, but a play that comes first gets a new player.
				if(player == null) player = new GpsPlayer(this);

			    showNotification(String.format(Locale.US,"GPS Player  %.1f x",speed),gpsFile.getName());

				// These settings are written to the player before the busy check, so they are
				// applied even when the play is then refused.
				player.interval = (skip)? 2000 : 0;
				player.speed    =  speed;
				player.startIndex = start;
				player.accuracy = accuracy;

				if(player.trackFile.exists())
				{
					player.handler.post(new ShowPlayerToastRunnable(player,"GPS-Player is busy."));
				}
				else
				{
					// copy the track into the player's working file
					File trackFile = player.trackFile;
					// Copies in 1 KB chunks. On an IOException the partial copy goes, a toast says
					// why, and no playback starts.
					try(FileInputStream in = new FileInputStream(gpsFile);
						FileOutputStream out = new FileOutputStream(trackFile))
					{
						byte[] buf = new byte[1024];
						int len;
						while((len = in.read(buf)) != -1) out.write(buf,0,len);
					}
					catch(IOException e)
					{
						Log.v("GpsPlayer","copy_file: " + e.toString());
						trackFile.delete();
						player.handler.post(new ShowPlayerToastRunnable(player,"GPS-Player: " + e.getMessage()));
						// Returns before any provider is registered or task started, keeping the
						// same START_STICKY policy as the normal exit.
						return START_STICKY;
					}

					player.log("GpsPlayer: " + gpsFile.getName() + "  speed: " + player.speed);

					try
					{
						// Registers a test provider under the real "gps" name, reporting altitude
						// and speed but not bearing. Failures are only logged.
						player.locationManager.addTestProvider("gps",false,false,false,false,true,true,false,1,1);
						player.locationManager.setTestProviderEnabled("gps",true);
						player.locationManager.setTestProviderStatus("gps",LocationProvider.AVAILABLE,null,System.currentTimeMillis());
					}
					catch(Exception e)
					{
						player.log(e.toString());
					}

					player.stopped = false;
					(player.playerTask = new GpsPlayerTask(player)).start();
				}
			}
		}

		// The player is dropped after stopping, so a later play creates a fresh one; stopSelf then
		// leads to onDestroy, which finds player null and does not stop it twice.
		if(command.equals("stop"))
		{
			if(player != null) player.stop();
			player = null;
			stopSelf();
		}

		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		logMessage("onDestroy");

		if(player != null) player.stop();
		// Removes the foreground notification by its shared id.
		notificationManager.cancel(9662);
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		logMessage("onLowMemory");
		super.onLowMemory();
	}

	void showNotification(String title, String fname)
	{
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			contentView.setTextColor(R.id.notification_title,   Color.BLACK);
			contentView.setTextColor(R.id.notification_message, Color.BLACK);
		}
		else
		{
			contentView.setTextColor(R.id.notification_title,   Color.WHITE);
			contentView.setTextColor(R.id.notification_message, Color.WHITE);
		}

		// The layout's progress bar is hidden; this service never shows progress in the
		// notification.
		contentView.setViewVisibility(R.id.notification_progress, View.GONE);
		Intent stopIntent = new Intent(this, GpsService.class);
		stopIntent.putExtra("cmd","stop");
		PendingIntent stopPending =
			PendingIntent.getService(this,12745,stopIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		contentView.setOnClickPendingIntent(R.id.notification_stop,stopPending);
		contentView.setImageViewResource(R.id.notification_stop_icon,R.drawable.stopped_black);
		contentView.setImageViewResource(R.id.notification_icon,R.drawable.ic_stat_icon);
		contentView.setTextViewText(R.id.notification_title,title);
		contentView.setTextViewText(R.id.notification_message,fname);
		notificationBuilder.setContent(contentView);
		// Notifying again under 9662 replaces the current notification, so each play updates its
		// text in place.
		notificationManager.notify(9662,notificationBuilder.build());
	}
}
