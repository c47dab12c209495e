/*
 * Runs as a foreground accessory agent that links a paired watch to the phone's tracking service.
 * It accepts the watch's connection, answers its text commands and sends HTML screens back over
 * that socket. Track values arrive as a local broadcast in the receiver set up in onCreate and are
 * stored in fields. Those fields are read later, when the watch sends a GET for a page, and the
 * same receiver sends vibrate messages when ascent or distance pass a step. START and EXIT from
 * the watch either drive DataService through startService commands or stop this service. Every
 * outgoing message goes through sendMessage, which needs the peerConnection set by a successful
 * connection response.
 */
package com.cyratia.service;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.cyratia.stracks.R;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAPeerAccessory;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.Locale;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.NotificationCompat;
import tasks.BackgroundTask;
import dates.DateFormatter;
import util.HtmlUtil;

public class ProviderService extends SAAgent {

    /**
     * Single binder instance returned by every onBind call; it carries no methods, so a bound
     * client gets nothing beyond the binder itself.
     */
    final IBinder binder = new ProviderService.LocalBinder();

    public class LocalBinder extends Binder {
    }

    /**
     * Passes ServiceConnection as the socket class, which is why onServiceConnectionResponse can
     * cast the socket it receives to ServiceConnection.
     */
    public ProviderService() {
        super("ProviderService", ServiceConnection.class);
    }

    /**
     * One socket per connected watch; onReceive dispatches the watch's plain-text commands and
     * replies through the outer service's sendMessage.
     */
    public class ServiceConnection extends SASocket {
        public ServiceConnection() {
            super(ServiceConnection.class.getName());
            Log.d("ProviderService", "ServiceConnection " + ServiceConnection.class.getName());
        }

        @Override
        public void onReceive(int channelId, byte[] data) {
            // Commands are decoded with the platform default charset and compared as exact
            // strings, so "SCREEN ON" with extra spaces falls through to the unknown-command
            // toast.
            final String message = new String(data);
            Log.d("ProviderService", "onReceive: cmd = " + message);

            if (message.startsWith("GET")) {
                // watch requests display update
                String[] part = message.split(" ");
                // A bare "GET" with no page argument is ignored and gets no reply.
                if (part.length < 2) return;
                // "GET PROVIDER" answers with the user name from preferences, the phone model and
                // the protocol version field, for example "Provider:anna:Pixel 7:3", and skips the
                // screen-on check below.
                if (part[1].equals("PROVIDER")) {
                    sendMessage(
                            formatText("Provider:%s:%s:%d", user, Build.MODEL, version));
                    return;
                }

                int page = Integer.parseInt(part[1]);
                // title and content are set by the START permission check; page 0 keeps showing
                // that card until the watch asks for any other page.
                if (page != 0) content = null; // no single time popup

                // While the watch reports its screen off, GET requests for pages 0, 1 and 2 get no
                // reply at all.
                if (screenOn) {
                    if (page == 0) {
                        // A pending permission card takes priority over both the stopped screen
                        // and the live track screen.
                        if (content != null) {
                            sendCard(title, content);

                        } else if (state.equals("stopped")) {
                            // The stopped screen offers a START button whose startTrack handler
                            // lives in the watch page; pressing it is expected to come back here
                            // as the START command.
                            sendMessage("" +
                                    "<div style='margin-top:5px;color:#ffffff;font-weight:bold;font-size:13vh;'>" +
                                    "sTracks" +
                                    "</div>" +
                                    "<div style='margin-top:-4px;color:#dddddd;font-size:10vh;'>" +
                                    Build.MODEL +
                                    "</div>" +

                                    "<div style='margin-top:14px;' >" +
                                    "<center>" +
                                    "<button style='font-size:11vh;font-weight:bold;padding:5px 15px;background-color:#aaaaaa;" +
                                    "color:#000000;' onclick='startTrack()'>START</button>" +
                                    "</center>" +
                                    "</div>" +
                                    "");

                        } else {

                            // Any state other than "moving" or "break", such as a paused one,
                            // falls to the neutral grey.
                            String stateColor =
                                    state.equals("moving") ? "#88cc88" :
                                            state.equals("break") ? "#ee4050" : "#cccccc";

                            // time is in milliseconds; for example 3,725,000 ms gives 3725 s,
                            // hours 1, rest 125, minutes 2 and seconds 5, so clock reads
                            // "01:02:05".
                            int seconds = (int) (time / 1000);
                            int hours = seconds / 3600;
                            int rest = seconds - hours * 3600;
                            int minutes = rest / 60;
                            String clock = formatText("%02d:%02d:%02d", hours, minutes, rest - minutes * 60);

                            String text = "" +
                                    "<div style='margin-top:4px;white-space:nowrap;font-size:" + "13.00vh" + ";' >" +
                                    "<div style='color:" + stateColor + ";'>" +
                                    formatColonText(TextUtils.htmlEncode(trackName)) +
                                    "</div>" +
                                    "<table style='width:100%;margin-top:-2px;'>" +
                                    "<tr>" +
                                    "<td align='right' style='width:50%;padding:2px 12px 0px 0px;border:1px solid #aaaaaa;'>" +
                                    formatColonText(clock) +
                                    "</td>" +

                                    (distance < 1000 ?
                                            "<td align='right' style='width:31.0%;padding:2px 4px 0px 4px;border:1px #aaaaaa;border-style:solid none'>" +
                                                    formatText("%.0f", distance) +
                                                    "</td>" +
                                                    "<td align='center' style='width:19.0%;padding:2px 4px 0px 4px;border:1px #aaaaaa;border-style:solid none'>" +
                                                    "m" +
                                                    "</td>"
                                            :
                                            distance < 10000 ?
                                                    "<td align='right' style='width:31.0%;padding:2px 4px 0px 4px;border:1px #aaaaaa;border-style:solid none'>" +
                                                            formatText("%.2f", distance / 1000) +
                                                            "</td>" +
                                                            "<td align='center' style='width:19.0%;padding:2px 4px 0px 4px;border:1px #aaaaaa;border-style:solid none'>" +
                                                            "km" +
                                                            "</td>"
                                                    :
                                                    "<td align='right' style='width:31.0%;padding:2px 4px 0px 4px;border:1px #aaaaaa;border-style:solid none'>" +
                                                            formatText("%.1f", distance / 1000) +
                                                            "</td>" +
                                                            "<td align='center' style='width:19.0%;padding:2px 4px 0px 4px;border:1px #aaaaaa;border-style:solid none'>" +
                                                            "km" +
                                                            "</td>") +
                                    "</tr>" +

                                    "<tr>";

                            // break time, shown when no heart rate is available
                            int breakSeconds = (int) (breakTime / 1000);
                            // Same split as the main clock; 125,000 ms gives "+ 2:05", while a
                            // break of an hour or more drops the plus sign and shows hours, as in
                            // "1:02:05".
                            int breakHours = breakSeconds / 3600;
                            int breakRest = breakSeconds - breakHours * 3600;
                            int breakMinutes = breakRest / 60;
                            int breakSecs = breakRest - breakMinutes * 60;
                            String breakClock = breakHours == 0 ?
                                    formatText("+ %d:%02d", breakMinutes, breakSecs) :
                                    formatText("%d:%02d:%02d", breakHours, breakMinutes, breakSecs);

                            // heartRate stays -1 until a broadcast carries an "hrt" extra, and
                            // only a value of zero or more switches this cell from the break clock
                            // to the heart symbol.
                            text += (heartRate >= 0 ?
                                    "<td align='right' style='width:50%;padding:2px 12px 0px 0px;border:1px solid #aaaaaa;'>" +
                                            "&#9825" +
                                            "<span style='display:inline-block;width:25vw;text-align:right;'>" + heartRate + "</span>" +
                                            "</td>"
                                    :
                                    "<td align='right' style='width:50%;padding:2px 12px 0px 0px;border:1px solid #aaaaaa;'>" +
                                            formatColonText(breakClock) +
                                            "</td>");

                            // ascent is already truncated to whole metres by the receiver, so it
                            // is printed without formatting.
                            text +=
                                    "<td align='right' style='width:31.0%;padding:2px 4px 0px 4px;border:1px #aaaaaa;border-style:solid none'>" +
                                            ascent +
                                            "</td>" +

                                            "<td align='center' style='width:19.0%;padding:2px 4px 0px 4px;border:1px #aaaaaa;border-style:solid none'>" +
                                            "&uarr;&nbsp;" + "</td>" +
                                            "</tr>" +
                                            "<tr>";

                            // Speeds below 10 get two leading non-breaking spaces; 10 and above
                            // are printed bare, both with one decimal.
                            text += speed < 10 ?
                                    "<td colspan='3' style='width:100%;padding:2px 0px 0px 0px'>" +
                                            formatText("&nbsp;&nbsp;%.1f km/h", speed) +
                                            "</td>" +
                                            "</tr>" +
                                            "</table>" :
                                    "" +
                                            "<td colspan='3' style='width:100%;padding:2px 0px 0px 0px'>" +
                                            formatText("%.1f km/h", speed) +
                                            "</td>" +
                                            "</tr>" +
                                            "</table>";

                            text += "" +
                                    "</div>";

                            sendMessage(text);
                        }

                    } else if (page == 1) {
                        // -1 is the receiver's default when no heart rate extra was sent, so it
                        // stands for no sensor data.
                        if (heartRate == -1)
                            sendCard("Heartrate", "No ANT+ Sensor connected to phone.<br>" +
                                    "");
                        else {
                            // Each entry is "value:unit" so that sendTable can split it into a
                            // large value cell and a small unit cell.
                            sendTable("Heartrate",
                                    new String[]{
                                            formatText("%d:bpm", heartRate),
                                            formatText("%d:max", heartRateMax)},
                                    "#ffffff");
                        }

                    } else if (page == 2) {
                        // courseDistance defaults to -1 in both the field and the receiver, which
                        // marks that no course is active.
                        if (courseDistance == -1)
                            sendCard("Course", "No active course." + "<br>" +
                                    "<br>" + "");
                        else {
                            sendTable("Distance to Course",
                                    new String[]{
                                            formatText("%.0f:m", closestCourseDistance)},
                                    !courseOnTrack ? "#aa0000" : "#ffffff");
                        }
                    }
                }

            } else if (message.equals("SCREEN OFF")) {
                // Only a real change is broadcast and redrawn, so repeated SCREEN OFF messages
                // cause no extra notification updates.
                if (screenOn) {
                    screenOn = false;
                    // The value is sent as the string "0" or "1" under the "value" extra, as
                    // broadcastValue builds every status intent.
                    broadcastValue("sTracks_Provider_Screen_State", "0");
                    // Redraws the notification so its icon switches between the active and
                    // inactive bitmaps built in onCreate.
                    updateNotificationView();
                }

            } else if (message.equals("SCREEN ON")) {
                if (! screenOn) {
                    screenOn = true;
                    broadcastValue("sTracks_Provider_Screen_State", "1");
                    updateNotificationView();
                }

            } else if (message.equals("START")) {
                final Context context = getBaseContext();

                boolean dataServiceRunning = false;
                ActivityManager manager = (ActivityManager) getBaseContext().getSystemService(ACTIVITY_SERVICE);
                // Scans all running services for DataService by class name; a running one means a
                // track session already exists and the permission check is skipped.
                for (ActivityManager.RunningServiceInfo s : manager.getRunningServices(Integer.MAX_VALUE)) {
                    Log.d("ProviderService", s.service.getClassName());
                    if (DataService.class.getName().equals(s.service.getClassName())) {
                        dataServiceRunning=true;
                        break;
                    }
                }

                // a new track needs background location access
                if (!dataServiceRunning) {
                    // Only starting a fresh DataService requires background location; without it
                    // the method stores the permission card, shows a toast and returns before any
                    // command is sent.
                    if (context.checkSelfPermission(
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {

                        title = "Permission";
                        content = "ACCESS BACKGROUND LOCATION" + "<br>" +
                                "all the time" + "<br>" +
                                "<br>" +
                                "<br>" +
                                "<br>" +
                                "";

                        // Any language setting other than "Deutsch" keeps the English text.
                        if (language.equals("Deutsch")) {
                            title = "Berechtigung";
                            content = "ACCESS BACKGROUND LOCATION" + "<br>" +
                                    "immer zulassen" + "<br>" +
                                    "<br>" +
                                    "<br>" +
                                    "<br>" +
                                    "";
                        }

                        Toast toast = Toast.makeText(context, title + "\n" +
                                content.replaceAll("<br>", " "), Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                }

                // Minute-resolution timestamp, such as "2000-01-31-14-05", that goes both into the
                // toast and to DataService as the "begin" parameter.
                final String timestamp = DateFormatter.format("yyyy-MM-dd-HH-mm", (new GregorianCalendar()).getTime());

                new Handler(Looper.getMainLooper()).post(new ShowProviderToastRunnable(ProviderService.this,
                        "START " + timestamp));
                // The three DataService commands must arrive in the order connect, begin, start;
                // the 500 ms pauses space them out, and an interrupt only shortens a pause.
                new BackgroundTask() {
                    @Override
                    public void doWork() {
                        sendServiceCommand("connect", null);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                        sendServiceCommand("begin", timestamp);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                        sendServiceCommand("start", null);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                        // Sent only after the last pause, so listeners hear of the start after all
                        // three commands have been issued.
                        broadcastValue("sTracks_Provider_Track_Cmd", "start");
                    }
                }.start();

            } else if (message.equals("EXIT")) {
                // The 500 ms pause runs on a background task before stopSelf, and any interrupt
                // simply ends the wait early.
                new BackgroundTask() {
                    @Override
                    public void doWork() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                        stopSelf();
                    }
                }.start();

            } else {
                // Any command not matched above only produces a toast on the main thread; nothing
                // is sent back to the watch.
                new Handler(Looper.getMainLooper()).post(new ShowProviderToastRunnable(ProviderService.this,
                        "unknown" +
                                " cmd: " + message));
            }
        }

        @Override
        protected void onServiceConnectionLost(int errorCode) {
            Log.d("ProviderService", "onServiceConnection lost.");
            // Clearing the field makes every later sendMessage return at once instead of writing
            // to the dead socket.
            peerConnection = null;
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("ProviderService", "onBind");
        return binder;
    }

    /**
     * Receives STRACKS_UPDATE_PROVIDER broadcasts; registered in onCreate and unregistered in
     * onDestroy.
     */
    BroadcastReceiver updateReceiver;

    Bitmap activeIcon;
    Bitmap inactiveIcon;
    NotificationCompat.Builder notificationBuilder;
    NotificationManagerCompat notificationManager;

    /**
     * Sets up, in order, the preferences, the accessory SDK, the update receiver and the
     * foreground notification, then reports the connection state as "1".
     */
    @Override
    public void onCreate() {
        Log.d("ProviderService", "onCreate");
        super.onCreate();
        // Assumes the watch screen is on until it reports otherwise.
        screenOn = true;

        // Two tinted copies of the accessory icon, built once here and swapped by
        // updateNotificationView according to screenOn.
        activeIcon = HtmlUtil.createIcon(this, R.drawable.accessory_icon, 0xff00a000);
        inactiveIcon = HtmlUtil.createIcon(this, R.drawable.accessory_icon, 0xffa00000);

        SharedPreferences settings = getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE);
        // An empty user name is sent as-is in the PROVIDER reply when no user was saved.
        user = settings.getString("user", "");
        language = settings.getString("language", "English");

        Log.d("ProviderService", "user_name = " + user);

        SA accessory = new SA();
        try {
            // An unsupported SDK is only logged and setup continues, while any other failure stops
            // the service; onCreate still runs to the end in both cases.
            accessory.initialize(this);
        } catch (SsdkUnsupportedException e) {
            Log.d("ProviderService", "SsdkUnsupportedException: " + e.toString());
        } catch (Exception e1) {
            Log.d("ProviderService", "Exception " + e1.toString());
            e1.printStackTrace();
            stopSelf();
        }

        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Guards against any other action, though the filter below only admits this one.
                if (!action.equals("STRACKS_UPDATE_PROVIDER")) return;

                // state and name can be null when the sender omits them; later GET handling calls
                // state.equals, so senders are expected to include both.
                state = intent.getStringExtra("state");
                trackName = intent.getStringExtra("name");
                // time and break are in milliseconds and dist is in metres, as the display code
                // assumes.
                time = intent.getLongExtra("time", 0);
                breakTime = intent.getLongExtra("break", 0);
                distance = (float) intent.getDoubleExtra("dist", 0);
                // read but not displayed
                intent.getDoubleExtra("alt", 0);
                ascent = (int) intent.getDoubleExtra("asc", 0);
                heartRate = intent.getIntExtra("hrt", -1);
                heartRateMax = intent.getIntExtra("hrtmax", -1);
                // read but not displayed
                intent.getIntExtra("pwr", 0);
                intent.getFloatExtra("spd", 0);
                // Speed is derived from total distance over total time, not from the "spd" extra:
                // 5000 m in 1,800,000 ms gives 5000 * 3600 / 1800000 = 10 km/h, and zero time
                // gives 0.
                speed = time > 0 ? (distance * 3600f) / time : 0f;
                courseDistance = intent.getDoubleExtra("crs_dst", -1);
                // read but not displayed
                intent.getDoubleExtra("crs_asc", 0);
                closestCourseDistance = intent.getDoubleExtra("crs_closest_dst", 0);
                courseOnTrack = intent.getBooleanExtra("crs_on_track", true);

                // ascentVibrated moves up in whole steps of 100 m and one vibration is sent
                // however many steps were crossed; for example, ascent 250 from 0 moves it to 200,
                // and the next buzz needs more than 300.
                if (ascent > ascentVibrated + ascentStep) {
                    while (ascent > ascentVibrated + ascentStep) {
                        ascentVibrated += ascentStep;
                    }
                    sendMessage("vibrate 150 100 150");
                }
                // Same stepping with 10,000 m: crossing from 9,000 to 25,000 m moves
                // distanceVibrated to 20,000 and sends a single longer pattern.
                if (distance > distanceVibrated + distanceStep) {
                    while (distance > distanceVibrated + distanceStep) {
                        distanceVibrated += distanceStep;
                    }
                    sendMessage("vibrate 150 100 150 100 150");
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("STRACKS_UPDATE_PROVIDER");
        // Not exported, so only broadcasts from this app reach the receiver.
        registerReceiver(updateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        Log.d("ProviderService", "");
        Log.d("ProviderService", "start notification");

        notificationManager = NotificationManagerCompat.from(this);

        // Channels exist only from Android O; the builder below always uses the first,
        // low-importance channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("sTracks_Provider_Channel_ID",
                    "sTracks Accessory Provider Channel1", NotificationManager.IMPORTANCE_LOW));

            notificationManager.createNotificationChannel(new NotificationChannel("sTracks_Provider_Channel2_ID",
                    "sTracks Accessory Provider Channel2", NotificationManager.IMPORTANCE_MAX));
        }

        notificationBuilder = new NotificationCompat.Builder(this, "sTracks_Provider_Channel_ID");
        notificationBuilder.setSmallIcon(R.drawable.accessory_icon);
        notificationBuilder.setOngoing(true);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) notificationBuilder.setColor(Color.WHITE);

        // The notification id must match the one updateNotificationView uses, so later updates
        // replace this foreground notification instead of adding a new one.
        startForeground(9661, notificationBuilder.build());

        broadcastValue("sTracks_Provider_Connection_State", "1");
    }

    /**
     * Rebuilds the notification's custom view from scratch on each call and reposts it under the
     * foreground id.
     */
    void updateNotificationView() {
        // Falls back to manufacturer and model; a few model codes below are replaced by fixed
        // display names.
        String title = manufacturer + "   " + model;
        if (model.equals("SM-R600")) title = "Gear Sport";

        if (model.equals("SM-R760")) title = "Gear S3 frontier";
        if (model.equals("SM-R770")) title = "Gear S3 classic";

        if (model.equals("SM-R800")) title = "Galaxy Watch 46 mm ";
        if (model.equals("SM-R805")) title = "Galaxy Watch LTE 46 mm ";
        if (model.equals("SM-R810")) title = "Galaxy Watch 42 mm";
        if (model.equals("SM-R815")) title = "Galaxy Watch LTE 42 mm";

        // The second text line shows the package name.
        String mode = getPackageName();
        int titleColor = Color.LTGRAY, modeColor = 0xff111111;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Light mode uses near-black text; night mode, or an unspecified mode, pads both texts
            // with a leading space and uses light grey.
            boolean light =
                    (getResources().getConfiguration().uiMode &
                            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO;
            if (light) {
                titleColor = 0xff111111;
                modeColor = 0xff111111;
            } else {
                title = " " + title;
                mode = " " + mode;
                titleColor = Color.LTGRAY;
                modeColor = Color.LTGRAY;
            }
        } else {
            // Before API 17 both texts use a fixed near-white colour.
            titleColor = 0xffeeeeee;
            modeColor = 0xffeeeeee;
        }

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification);
        // The shared notification layout has a stopwatch text and a record button that this
        // service hides.
        remoteViews.setViewVisibility(R.id.stopwatchtext, View.GONE);
        remoteViews.setViewVisibility(R.id.recbutton, View.GONE);
        // screenOn picks between the two icon bitmaps built in onCreate.
        if (screenOn) {
            remoteViews.setImageViewBitmap(R.id.awakeicon, activeIcon);
        } else {
            remoteViews.setImageViewBitmap(R.id.awakeicon, inactiveIcon);
        }
        remoteViews.setTextColor(R.id.textViewTitle, titleColor);
        remoteViews.setTextColor(R.id.textViewMode, modeColor);
        remoteViews.setTextViewText(R.id.textViewTitle, title);
        remoteViews.setTextViewText(R.id.textViewMode, mode);
        notificationBuilder.setContent(remoteViews);

        // Same id as startForeground in onCreate, so this replaces the foreground notification.
        notificationManager.notify(9661, notificationBuilder.build());
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("ProviderService", "onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        Log.d("ProviderService", "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        Log.d("ProviderService", "onDestroy");
        // Listeners learn the watch link is gone before the receiver is removed and the agent
        // shuts down.
        broadcastValue("sTracks_Provider_Connection_State", "0");
        unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    /**
     * Raises each colon by 5 px inside a span, so "01:02:05" becomes three digit groups joined by
     * two lifted colons; text without a colon, including an empty string, comes back unchanged.
     */
    String formatColonText(String text) {
        String[] part = text.split(":");
        String result = part[0];
        for (int i = 1; i < part.length; i++) {
            result += "<span style='position:relative;top:-5px;'>:</span>";
            result += part[i];
        }
        return result;
    }

    /**
     * Locale.US keeps a dot as the decimal separator in the HTML whatever the phone's locale is.
     */
    String formatText(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    /**
     * Title and content are inserted as raw HTML, so callers may pass markup such as <br>.
     */
    void sendCard(String title, String content) {
        sendMessage("<div style='padding:10vh;'>" +
                "<div style='color:#ffffff;font-size:12vh;'>" + title + "</div>" +
                "<div style='margin-top:4vh;color:#ffff80;font-size:10vh;'>" + content + "</div>" +
                "</div>");
    }

    /**
     * Each value entry is split at ":" into a large value cell and a small unit cell; an entry
     * with no colon gets only the value cell.
     */
    void sendTable(String title, String[] value, String color) {
        String message = "<table cellpadding='4' " +
                "style='width:100%;margin-top:5vh;color:#ffffff'>" +
                "<tr style='line-height:17.0vh;color:" + color + ";'>" +
                "<td colspan='2' align='center' " +
                "style='width:100%;font-size:13vh;'>" +
                title +
                "</td>" +
                "</tr>";

        for (int i = 0; i < value.length; i++) {
            String part[] = value[i].split(":");
            message += "<tr style='color:#dddddd;line-height:22.5vh;" +
                    "border:1px solid #777777;'>" +
                    "<td align='right' " +
                    "style='width:65%;padding:0px 16px;font-size:18vh;'>" +
                    part[0] +
                    "</td>";

            if (part.length > 1) {
                message += "<td align='left'  style='width:35%;font-size:11vh;'>" +
                        part[1] +
                        "</td>";
            }

            message += "</tr>";
        }
        message += "" +
                "</table>";

        sendMessage(message);
    }

    /**
     * Each message gets its own new thread, so two quick sends are not guaranteed to reach the
     * watch in call order.
     */
    void sendMessage(final String message) {
        // The thread sends on this connection even if a lost connection clears the field meanwhile.
        final ServiceConnection connection = peerConnection;
        if (connection == null) return;
        Log.d("ProviderService", "sendMessage: " + message);
        (new Thread(new Runnable() {
            public void run() {
                try {
                    // Writes on the agent's first service channel; a failed write is only logged.
                    connection.send(getServiceChannelId(0), message.getBytes());
                } catch (IOException e) {
                    Log.d("ProviderService", e.toString());
                }
            }
        })).start();
    }

    /**
     * Every status intent carries its data as the string extra "value", and the intent's action is
     * the key itself.
     */
    void broadcastValue(String key, String value) {
        Intent i = new Intent(key);
        i.putExtra("value", value);
        sendBroadcast(i);
    }

    /**
     * Each command starts DataService with a "cmd" extra, adding "param1" only when a parameter is
     * given, as for "begin" with its timestamp.
     */
    void sendServiceCommand(String cmd, String param) {
        Context context = getBaseContext();
        Intent intent = new Intent(context, DataService.class);
        intent.putExtra("cmd", cmd);
        if (param != null) intent.putExtra("param1", param);
        startService(intent);
    }

    @Override
    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
        Log.d("ProviderService", "onError");
        super.onError(null, errorMessage, errorCode);
    }

    @Override
    protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authentication, int error) {
        Log.d("ProviderService", "onAuthenticationResponse");
    }

    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
        Log.d("ProviderService",
                "onFindPeerAgentResponse : result =" + result);
    }

    @Override
    protected void onServiceConnectionRequested(final SAPeerAgent peerAgent) {
        Log.d("ProviderService", "onServiceConnectionRequested");
        // Every incoming request is accepted without checking the peer.
        acceptServiceConnectionRequest(peerAgent);
    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket,
                     int result) {

        String resultString = "";
        // The names are used only for the log line; an unlisted code leaves resultString empty.
        switch (result) {
            case 0:
                resultString = "CONNECTION_SUCCESS";
                break;
            case 1029:
                resultString = "CONNECTION_ALREADY_EXIST";
                break;
            case 1040:
                resultString = "CONNECTION_DUPLICATE_REQUEST";
                break;
            case 1028:
                resultString = "CONNECTION_FAILURE_DEVICE_UNREACHABLE";
                break;
            case 1033:
                resultString = "CONNECTION_FAILURE_INVALID_PEERAGENT";
                break;
            case 1280:
                resultString = "CONNECTION_FAILURE_NETWORK";
                break;
            case 1030:
                resultString = "CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE";
                break;
            case 1031:
                resultString = "CONNECTION_FAILURE_PEERAGENT_REJECTED";
                break;
            case 1037:
                resultString = "CONNECTION_FAILURE_SERVICE_LIMIT_REACHED";
                break;
        }

        Log.d("ProviderService", "onServiceConnectionResponse: " + resultString);
        // Only a success code with a non-null socket goes on to store the connection.
        if (result != 0) return;
        if (socket == null) return;

        // A fresh connection resets the screen state to on and reports it, since the watch has not
        // yet sent SCREEN OFF.
        screenOn = true;
        broadcastValue("sTracks_Provider_Screen_State", "1");

        // From here on sendMessage can reach the watch.
        peerConnection = (ServiceConnection) socket;
        SAPeerAccessory peer = peerAgent.getAccessory();
        model = peer.g();
        // model and manufacturer feed the notification title built by updateNotificationView.
        manufacturer = peer.f();

        updateNotificationView();
    }

    /**
     * Sent to the watch in the PROVIDER reply.
     */
    int version = 3;

    /**
     * Last ascent threshold reached and the step between ascent vibrations, in metres.
     */
    int ascentVibrated = 0, ascentStep = 100;
    /**
     * Last distance threshold reached and the step between distance vibrations, in metres.
     */
    int distanceVibrated = 0, distanceStep = 10000;

    String language = "English";
    String user = "", manufacturer = "", model = "";
    /**
     * Permission card set by START and shown on page 0 until a GET for another page clears
     * content.
     */
    String title = null, content = null;

    /**
     * Null until a connection succeeds and again after it is lost; sendMessage drops messages
     * while it is null.
     */
    ServiceConnection peerConnection = null;
    boolean screenOn = true;

    /**
     * Track fields are written by the update receiver and read when the watch asks for a page.
     */
    String state = "stopped";
    String trackName = "No Track";
    float distance = 0;
    int ascent = 0;
    /**
     * -1 means no heart rate has been received.
     */
    int heartRate = -1, heartRateMax = -1;
    float speed = 0;

    long time = 0;
    long breakTime = 0;

    /**
     * -1 means no course is active; closestCourseDistance is shown in metres when one is.
     */
    double courseDistance = -1;
    double closestCourseDistance = 0;
    boolean courseOnTrack = true;
}
