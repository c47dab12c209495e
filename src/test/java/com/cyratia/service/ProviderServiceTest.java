/*
 * Tests ProviderService through an SAPeerAgent that the test connects like a watch: it sends text
 * commands and waits for replies. Recording state reaches the service as STRACKS_UPDATE_PROVIDER
 * broadcasts, and the test idles the main looper so the receiver runs before a page is requested.
 * The tests check the HTML pages and the vibrate messages sent as values grow. They also check
 * screen on/off broadcasts with the notification's icon, START with and without background
 * location, and that EXIT or a lost connection stops the service.
 */
package com.cyratia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyratia.stracks.R;
import com.samsung.android.sdk.accessory.SAPeerAccessory;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ProviderService as the accessory framework starts it, with a test playing the watch. */
@RunWith(RobolectricTestRunner.class)
public class ProviderServiceTest
{
	Application app;
	ProviderService service;
	SAPeerAgent watch;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// The user name is stored before the service is created, so the GET PROVIDER reply already
		// contains it.
		app.getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE).edit().putString("user", "alice").commit();
		service = Robolectric.buildService(ProviderService.class).create().get();
		watch = new SAPeerAgent(new SAPeerAccessory("SM-R800", "Samsung"));
		// Connects the peer to this service; every later send and nextMessage goes over this
		// connection.
		watch.requestServiceConnection(service);
	}

	String ask(String message) throws InterruptedException
	{
		watch.send(message);
		// Waits up to 2000 ms for the service's next message. The screen-off test expects null
		// from it, meaning no page arrived in that time.
		return watch.nextMessage(2000);
	}

	void update(String state, double dist, double asc, int hrt, double crsDst)
	{
		// time is 3600000 ms, one hour, so a dist of 15000 shows as 15.0 and as 15.0 km/h, as the
		// recording test asserts. crs_closest_dst and crs_on_track feed the course page.
		app.sendBroadcast(new Intent("STRACKS_UPDATE_PROVIDER").putExtra("state", state).putExtra("name", "Morning Ride")
			.putExtra("time", 3600000L).putExtra("dist", dist).putExtra("asc", asc).putExtra("hrt", hrt).putExtra("hrtmax", 171)
			.putExtra("crs_dst", crsDst).putExtra("crs_closest_dst", 42.0).putExtra("crs_on_track", false));
		// The receiver runs on the main looper; without this idle the broadcast would still be
		// queued when the next GET arrives.
		shadowOf(Looper.getMainLooper()).idle();
	}

	boolean broadcast(String action, String value)
	{
		// Searches every broadcast recorded since start, or since the last clear, for this action
		// with this "value" extra.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (action.equals(i.getAction()) && value.equals(i.getStringExtra("value"))) return true;
		return false;
	}

	View notificationView()
	{
		// Inflates the remote views of the service's notification into a FrameLayout so their
		// child views can be inspected.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9661);
		return n.contentView.apply(app, new FrameLayout(app));
	}

	Bitmap awakeIcon()
	{
		// Returns the bitmap shown in the awake icon; the tests compare it by identity with the
		// service's icon fields.
		return ((BitmapDrawable) ((ImageView) notificationView().findViewById(R.id.awakeicon)).getDrawable()).getBitmap();
	}

	@Test
	public void pagesWhileStopped() throws Exception
	{
		assertEquals("Provider:alice:" + Build.MODEL + ":3", ask("GET PROVIDER"));
		assertTrue(ask("GET 0").contains("onclick='startTrack()'>START</button>"));
		assertTrue(ask("GET 1").contains("No ANT+ Sensor connected to phone."));
		assertTrue(ask("GET 2").contains("No active course."));
	}

	@Test
	public void pagesAndVibrationWhileRecording() throws Exception
	{
		update("moving", 12000, 150, 150, 300);
		// The two vibrate messages from the first update can arrive in either order, so they are
		// compared as sets.
		assertEquals(new HashSet<>(Arrays.asList("vibrate 150 100 150", "vibrate 150 100 150 100 150")),
			new HashSet<>(Arrays.asList(watch.nextMessage(2000), watch.nextMessage(2000))));
		update("moving", 15000, 190, 150, 300);
		String page = ask("GET 0");
		assertTrue(page, page.contains("#88cc88;'>Morning Ride</div>") && page.contains(">15.0</td>")
			&& page.contains(">150</span>") && page.contains(">190</td>") && page.contains("15.0 km/h"));
		page = ask("GET 1");
		assertTrue(page, page.contains(">150</td>") && page.contains(">171</td>"));
		page = ask("GET 2");
		// With crs_on_track false the course page uses the asserted colour and shows
		// crs_closest_dst 42.0 as 42.
		assertTrue(page, page.contains("color:#aa0000;") && page.contains(">42</td>"));
		// This update takes dist past 20000 and asc past 200, and two more vibrate messages
		// follow.
		update("moving", 20001, 201, 150, 300);
		assertTrue(watch.nextMessage(2000).startsWith("vibrate"));
		assertTrue(watch.nextMessage(2000).startsWith("vibrate"));
	}

	@Test
	public void screenStateIsBroadcastAndShown() throws Exception
	{
		assertEquals("Galaxy Watch 46 mm ", ((TextView) notificationView().findViewById(R.id.textViewTitle)).getText().toString());
		assertSame(service.activeIcon, awakeIcon());

		watch.send("SCREEN OFF");
		assertTrue(broadcast("sTracks_Provider_Screen_State", "0"));
		// While the screen is off, GET 0 gets no reply within the wait.
		assertNull(ask("GET 0"));
		assertSame(service.inactiveIcon, awakeIcon());

		// Clears the record so that only broadcasts sent after SCREEN ON can match.
		shadowOf(app).clearBroadcastIntents();
		watch.send("SCREEN ON");
		assertTrue(broadcast("sTracks_Provider_Screen_State", "1"));
	}

	@Test
	public void startFromWatch() throws Exception
	{
		watch.send("START");
		// Without background location, START answers with a page asking for it and starts no
		// service.
		assertTrue(ask("GET 0").contains("ACCESS BACKGROUND LOCATION"));
		assertNull(shadowOf(app).getNextStartedService());

		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		watch.send("START");
		// START is handled after send returns, so the test polls for the start broadcast for up to
		// 5 s.
		for (int i = 0; i < 50 && !broadcast("sTracks_Provider_Track_Cmd", "start"); i++) Thread.sleep(100);
		assertTrue(broadcast("sTracks_Provider_Track_Cmd", "start"));
		// The started services are taken in order: "connect", then DataService "begin" with a name
		// of five dash-separated digit groups, then "start".
		assertEquals("connect", shadowOf(app).getNextStartedService().getStringExtra("cmd"));
		Intent begin = shadowOf(app).getNextStartedService();
		assertEquals(DataService.class.getName(), begin.getComponent().getClassName());
		assertEquals("begin", begin.getStringExtra("cmd"));
		assertTrue(begin.getStringExtra("param1").matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d"));
		assertEquals("start", shadowOf(app).getNextStartedService().getStringExtra("cmd"));
	}

	@Test
	public void exitAndLostConnectionStopTheService() throws Exception
	{
		watch.send("EXIT");
		// EXIT also takes effect after send returns; the test polls up to 3 s for the self-stop.
		for (int i = 0; i < 30 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(100);
		assertTrue(shadowOf(service).isStoppedBySelf());

		// A fresh service with its own peer shows that a disconnect alone makes it stop itself,
		// with no polling needed.
		ProviderService other = Robolectric.buildService(ProviderService.class).create().get();
		watch = new SAPeerAgent(new SAPeerAccessory("SM-R810", "Samsung"));
		watch.requestServiceConnection(other);
		watch.disconnect();
		assertTrue(shadowOf(other).isStoppedBySelf());
	}
}
