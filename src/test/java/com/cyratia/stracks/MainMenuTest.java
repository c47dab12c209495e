/*
 * Tests sTracksActivity's header menu and the screens and dialogs it opens, at a fixed 360 by 640
 * dp xhdpi configuration. A Host runs the work around the activity: it feeds location fixes, hands
 * out running services, and is settled for a duration after each step that finishes in the
 * background. Several tests change settings, finish the activity and start a new one in the same
 * test to check what was saved and read back. Account, Strava and version checks run against local
 * servers on temporary folders; sensor checks go through AntRadio. View lookups walk the tree by
 * class and index.
 */
package com.cyratia.stracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyratia.activity.StravaWebView;
import com.cyratia.activity.TrackListActivity;
import com.cyratia.activity.WayPointListActivity;
import com.cyratia.share.activity.CrashReportActivity;
import com.cyratia.share.activity.FileExplorerActivity;
import com.cyratia.share.activity.FileViewerActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import antplus.AntRadio;
import start.Host;
import strava.AuthHelper;
import strava.StravaClient;
import stravaserver.StravaServer;
import vendorserver.VendorServer;

/** The main menu and the dialogs it opens (issue 15). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainMenuTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own Host.
     */
    private final Host host = new Host();
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private sTracksActivity start() {
        // Location is granted before each build, including the second start within a test, and
        // settle lets the startup work finish.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sTracksActivity a = Robolectric.buildActivity(sTracksActivity.class).setup().get();
        host.settle(4);
        return a;
    }

    /** Opens the header's main menu and picks the entry with this title. */
    private static void pick(sTracksActivity a, String title) {
        // Opens the popup the way a tap does, then calls its click listener with the item whose
        // title matches exactly.
        a.findViewById(R.id.header_menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    /** The texts of the latest dialog's views, one a line. */
    static String dialogText() {
        // Each visible TextView adds its text and a newline. That is why checks can span lines,
        // and why the Strava error pattern needs (?s).
        StringBuilder text = new StringBuilder();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
    }

    private static ShadowActivity.IntentForResult started(sTracksActivity a, Class<?> cls, int request) {
        // Each call takes the next started-for-result intent from the queue, so the calls must
        // follow the order in which the menu started them.
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        assertEquals(request, next.requestCode);
        return next;
    }

    @Test
    public void menuEntriesStartTheirScreens() throws Exception {
        sTracksActivity a = start();
        pick(a, "Tracks");
        Intent tracks = started(a, TrackListActivity.class, 9002).intent;
        // Tracks and Courses open the same list screen and differ only by request code, 9002 or
        // 9008.
        assertEquals(a.tracksDir.getPath(), tracks.getStringExtra("extra_track_folder"));
        pick(a, "Courses");
        started(a, TrackListActivity.class, 9008);

        pick(a, "Waypoints");
        Intent wpt = started(a, WayPointListActivity.class, 9004).intent;
        assertEquals(a.wayPointsDir.getPath(), wpt.getStringExtra("extra_file_path"));
        assertEquals(9667, wpt.getIntExtra("extra_server_port", 0));

        pick(a, "App Info");
        Intent info = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:" + a.getPackageName(), info.getDataString());
        pick(a, "App Folder");
        Intent folder = shadowOf(a).getNextStartedActivity();
        assertEquals(FileExplorerActivity.class.getName(), folder.getComponent().getClassName());
        assertEquals(a.programFolder.getPath(), folder.getStringExtra("file_path"));

        // A thread that throws: the app's handler writes the crash report.
        Thread thrower = new Thread(() -> { throw new IllegalStateException("boom"); });
        thrower.start();
        thrower.join();
        pick(a, "Crash Report");
        Intent crash = shadowOf(a).getNextStartedActivity();
        assertEquals(CrashReportActivity.class.getName(), crash.getComponent().getClassName());
        // The report begins with the exception's toString, then tab-indented stack frames, as
        // printStackTrace writes them.
        assertTrue(crash.getStringExtra("CrashText").startsWith("java.lang.IllegalStateException: boom\n\tat "));
        assertEquals(a.logFileSave.getPath(), crash.getStringExtra("Log1Path"));
        pick(a, "Log File");
        Intent log = shadowOf(a).getNextStartedActivity();
        assertEquals(FileViewerActivity.class.getName(), log.getComponent().getClassName());
        assertEquals(a.logFile.getPath(), log.getStringExtra("file_name"));
        pick(a, "Live Page");
        // Live Page opens a URL whose path and query are fixed to this ending.
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().endsWith("/create_page.cgi?cmd=prof2&trk=live"));
        pick(a, "Statistics");
        // On a fresh install the statistics show zero distance.
        assertTrue(dialogText().contains("0.00 km"));

        pick(a, "Charts");
        host.settle(0.5);
        // Charts switches the pager to page 5 once settled.
        assertEquals(5, a.currentPage);

        pick(a, "About");
        host.settle(0.5);
        assertEquals(View.VISIBLE, a.startView.getVisibility());
        assertTrue(((TextView) a.startView.findViewById(R.id.sTracksLabel4)).getText().toString().startsWith("Version "));
        // Its buttons show and work; lifting a finger closes it.
        a.helpButton.performClick();
        assertEquals("file:///android_asset/help/index.html", shadowOf(a).getNextStartedActivity().getStringExtra("url"));
        // Lifting a finger anywhere on the start view hides it.
        a.startView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.GONE, a.startView.getVisibility());
    }

    @Test
    public void homeAndWaypointSaveThePosition() throws Exception {
        sTracksActivity a = start();
        Location fix = new Location("gps");
        fix.setLatitude(48.1);
        fix.setLongitude(11.5);
        fix.setAltitude(520);
        fix.setAccuracy(5);
        host.fix(fix);
        host.settle(10); // the service holds fixes back while it waits for the elevation tile
        // Both entries save the current position, which is why the fix has to be delivered and
        // settled first.
        pick(a, "Home");
        pick(a, "Waypoint");
        File home = new File(a.waypointDir, "Home.wpt");
        assertTrue(home.isFile());
        geo.Waypoint read = new geo.Waypoint();
        assertTrue(read.read(home));
        assertEquals(48.1, read.getLocation().getLatitude(), 1e-6);
        // Exactly one waypoint file beside Home.wpt, so Home is not counted as a Waypoint file.
        assertEquals(1, a.waypointDir.list((d, n) -> n.startsWith("Waypoint")).length);
    }

    /** Opens the settings list and taps the entry at this position. */
    private AlertDialog entry(sTracksActivity a, int position) {
        pick(a, "Settings");
        // Each entry's dialog is now the latest dialog, which the helper returns.
        a.configDialog.getListView().performItemClick(null, position, position);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The short settle lets the save that OK starts finish before the next step.
        host.settle(0.2);
    }

    @Test
    public void settingsAreSavedAndReadBackAtTheNextStart() throws Exception {
        sTracksActivity a = start();
        AlertDialog d = entry(a, 1); // views
        SeekBar border = (SeekBar) find(d.getWindow().getDecorView(), SeekBar.class, 0);
        border.setProgress(4);
        // setProgress does not call onStopTrackingTouch, so the test calls it as a lifted finger
        // would. Progress 4 reads back as fieldBorder 5 after the restart.
        shadowOf(border).getOnSeekBarChangeListener().onStopTrackingTouch(border);
        ok(d);
        d = entry(a, 2); // recording: its OK goes through the HRV reset listener
        ((CheckBox) d.findViewById(R.id.recording_check_39)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.recording_check_time)).setChecked(true);
        ((SeekBar) d.findViewById(R.id.recording_seek_time)).setProgress(30);
        // Pressed by hand instead of with ok, so that the started service can be peeked before any
        // settle.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent hrv = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService(); // the HRV window restarts
        // The command and param1 are joined with a space so that a single assertEquals checks
        // both.
        assertEquals("ant_reset_hrv 120", hrv.getStringExtra("cmd") + " " + hrv.getStringExtra("param1"));
        host.settle(0.2);
        d = entry(a, 4); // sound: event 5, Timer Start, takes the cowbell
        Spinner event = d.findViewById(R.id.event), tone = d.findViewById(R.id.tone);
        event.setSelection(5);
        host.settle(0.2);
        // Before a tone is chosen, event 5 is silent.
        assertEquals("Silent", tone.getSelectedItem());
        // Tone index 7 is stored as sound_uri5 "cowbell" and is shown by its list label when the
        // event is reopened.
        tone.setSelection(7);
        host.settle(0.2);
        ((EditText) d.findViewById(R.id.range)).setText("200");
        ((CheckBox) d.findViewById(R.id.usewatch)).setChecked(true);
        // The range text 200 reads back as signalRange 200, and the checkbox as useWatch.
        ok(d);
        d = entry(a, 5); // options: imperial units
        ((RadioGroup) find(d.getWindow().getDecorView(), RadioGroup.class, 0)).check(2001);
        ((CheckBox) find(d.getWindow().getDecorView(), CheckBox.class, 0)).setChecked(true);
        // Checking the button with id 2001 reads back as unitSystem 1, and the first checkbox as
        // unitsOption.
        ok(d);
        d = entry(a, 6); // user data
        ((EditText) d.findViewById(R.id.profile_field_70)).setText("72.5");
        ((EditText) d.findViewById(R.id.profile_field_39)).setText("07.03.1980");
        // Weight is parsed as a number, and the date in the dd.MM.yyyy form that the later
        // assertion formats with.
        ok(d);
        d = entry(a, 9); // advanced: reset the home position
        ((CheckBox) find(d.getWindow().getDecorView(), CheckBox.class, 3)).setChecked(true);
        // The fourth checkbox of the advanced dialog reads back as homePositionUnset.
        ok(d);
        assertEquals(2, a.colorMode); // the default scheme, light
        d = entry(a, 8); // extras: the alternate colour scheme
        ((RadioGroup) find(d.getWindow().getDecorView(), RadioGroup.class, 0)).check(1000);
        // The button with id 1000 reads back as DialogBuilder.defaultStyle 0, with the settings
        // list in light text on black.
        ok(d);
        a.finish();
        // Settled after finish so that everything saved on the way out is written before the
        // second start.
        host.settle(1);

        sTracksActivity b = start();
        assertEquals(5, b.fieldBorder);
        assertTrue(b.autoStart);
        assertEquals(1, b.lapMode);
        assertEquals(30, b.lapMinutes);
        assertEquals(200, b.signalRange);
        assertEquals("cowbell", b.getSharedPreferences(sTracksConfig.PREFS, 0).getString("sound_uri5", ""));
        d = entry(b, 4); // the event shows its stored sound
        ((Spinner) d.findViewById(R.id.event)).setSelection(5);
        host.settle(0.2);
        assertEquals("Kuhglocken", ((Spinner) d.findViewById(R.id.tone)).getSelectedItem());
        d.dismiss();
        assertTrue(b.useWatch);
        assertEquals(1, b.unitSystem);
        assertTrue(b.unitsOption);
        assertEquals(72.5f, b.weight, 0.01f);
        assertEquals("07.03.1980", new java.text.SimpleDateFormat("dd.MM.yyyy").format(b.dateOfBirth));
        assertTrue(b.homePositionUnset);
        assertEquals(0, dialogs.DialogBuilder.defaultStyle);
        d = entry(b, 9); // advanced: reset all and the units
        ListView list = b.configDialog.getListView();
        assertEquals(0xffdddddd, ((TextView) list.getAdapter().getView(0, null, list)).getCurrentTextColor()); // light on black
        ((CheckBox) find(d.getWindow().getDecorView(), CheckBox.class, 0)).setChecked(true);
        ((CheckBox) find(d.getWindow().getDecorView(), CheckBox.class, 2)).setChecked(true);
        // The first and third checkboxes remove the saved keys and reset the units, so the next
        // start gets the defaults: unitSystem 0, fieldBorder 2, and autoStart and useWatch off.
        ok(d);
        SharedPreferences prefs = b.getSharedPreferences(sTracksConfig.PREFS, 0);
        // The keys are removed, not set to default values.
        assertTrue(!prefs.contains("data_field_border") && !prefs.contains("auto_start"));
        b = start();
        assertEquals(0, b.unitSystem);
        assertEquals(2, b.fieldBorder);
        assertTrue(!b.autoStart && !b.useWatch);
    }

    @Test
    public void layoutEditModeSetsFieldsAndKeepsThemAcrossARestart() throws Exception {
        sTracksActivity a = start();
        a.middleButton.performLongClick(); // its long action 10: layout edit mode
        assertTrue(a.editMode);
        // From layout 8, the value the page reset restores, left steps to 7 and three rights step
        // to 10.
        a.leftButton.performClick();
        assertEquals(7, a.pageLayout[0]);
        for (int i = 0; i < 3; i++) a.rightButton.performClick();
        assertEquals(10, a.pageLayout[0]);
        ViewGroup lastRow = (ViewGroup) a.pageGrids[0].getChildAt(a.pageGrids[0].getChildCount() - 1);
        lastRow.getChildAt(lastRow.getChildCount() - 1).performClick(); // the twelfth cell
        // The field-type list is the first ListView in the newest dialog, and row 22 becomes field
        // type 22.
        ListView types = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, 0);
        shadowOf(types).performItemClick(22);
        host.settle(1.5);
        assertEquals(22, a.pageFields[0][11]);
        a.middleButton.performClick(); // done: leaves edit mode and saves the layout
        assertTrue(!a.editMode);
        a.finish();

        sTracksActivity b = start();
        assertEquals(10, b.pageLayout[0]);
        assertEquals(22, b.pageFields[0][11]);
        // Set directly so the reset of one page can be seen to leave page 1 alone.
        b.pageLayout[1] = 3;
        b.middleButton.performLongClick();
        b.leftButton.performLongClick(); // reset this page
        ok((AlertDialog) ShadowDialog.getLatestDialog());
        // Resetting this page restores layout 8, clears cell 11 to 0, and leaves page 1 at 3.
        assertEquals(8, b.pageLayout[0]);
        assertEquals(0, b.pageFields[0][11]);
        assertEquals(3, b.pageLayout[1]);
        b.middleButton.performLongClick();
        b.leftButton.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // all
        // The negative button resets all pages, so page 1 also goes back to 8 and edit mode ends.
        host.settle(0.2);
        assertEquals(8, b.pageLayout[1]);
        assertTrue(!b.editMode);
    }

    @Test
    public void accountsLogInResetPasswordCheckVersionAndLogOut() throws Exception {
        File data = folder.newFolder("server");
        // One account per line: name, password and mail address, separated by spaces. The version
        // file gives the server's version.
        Files.write(new File(data, "accounts.txt").toPath(), "anna secret anna@mail.example\n".getBytes());
        Files.write(new File(data, "version.txt").toPath(), "version=9.5\n".getBytes());
        VendorServer server = new VendorServer(data, 9667, 0, 0);
        try {
            // The server host and the update URL must be in the preferences before the activity
            // starts.
            RuntimeEnvironment.getApplication().getSharedPreferences(sTracksConfig.PREFS, 0).edit().putString("server_host", "127.0.0.1")
                    .putString("update_url", "http://127.0.0.1:" + server.httpPort() + "/version").commit();
            sTracksActivity a = start();
            pick(a, "Accounts");
            ShadowDialog.getLatestDialog().findViewById(R.id.button_login).performClick();
            AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) find(login.getWindow().getDecorView(), EditText.class, 0)).setText("anna");
            ((EditText) find(login.getWindow().getDecorView(), EditText.class, 1)).setText("wrong");
            // A wrong password leaves the user name empty and shows the server's refusal as a
            // toast.
            ok(login);
            host.settle(1.5);
            assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
            assertEquals("", a.userName);
            pick(a, "Accounts");
            ShadowDialog.getLatestDialog().findViewById(R.id.button_login).performClick();
            login = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) find(login.getWindow().getDecorView(), EditText.class, 0)).setText("anna");
            ((EditText) find(login.getWindow().getDecorView(), EditText.class, 1)).setText("secret");
            ok(login);
            host.settle(1.5);
            assertEquals("anna", a.userName);
            // After a good login the password is kept in the preferences.
            assertEquals("secret", a.getSharedPreferences(sTracksConfig.PREFS, 0).getString("password", ""));

            pick(a, "Accounts");
            AlertDialog accounts = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("anna", ((TextView) accounts.findViewById(R.id.text_user_name)).getText().toString());
            ((CheckBox) accounts.findViewById(R.id.checkBox)).setChecked(true);
            // Ticking the checkbox writes live_tracking at once, before any settle; the running
            // DataService's private field is read by reflection once settled.
            assertTrue(a.getSharedPreferences(sTracksConfig.PREFS, 0).getBoolean("live_tracking", false));
            host.settle(0.2); // and the running service tracks live
            java.lang.reflect.Field live = com.cyratia.service.DataService.class.getDeclaredField("liveTracking");
            live.setAccessible(true);
            assertTrue(live.getBoolean(host.service(com.cyratia.service.DataService.class)));
            accounts.findViewById(R.id.check_server_version).performClick();
            host.settle(1.5);
            // Version 9.5 from the server file is shown with two decimals, as 9.50.
            assertTrue(((TextView) accounts.findViewById(R.id.login_message2)).getText().toString().startsWith("Server 9.50"));

            accounts.findViewById(R.id.logged_in_up_to).performClick(); // a new password by e-mail
            AlertDialog mail = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) find(mail.getWindow().getDecorView(), EditText.class, 0)).setText("anna@mail.example");
            ok(mail);
            host.settle(1.5);
            // A confirmation dialog comes first; only its OK makes the server write the mail into
            // its mail folder.
            assertTrue(dialogText().contains("A new password will be sent by email to"));
            ok((AlertDialog) ShadowDialog.getLatestDialog());
            host.settle(1.5);
            assertTrue(new File(data, "mail/anna@mail.example.txt").isFile());

            accounts.findViewById(R.id.button_login).performClick(); // logout
            // The default "?" shows that the key now holds an empty string rather than being
            // absent.
            assertEquals("", a.getSharedPreferences(sTracksConfig.PREFS, 0).getString("user", "?"));
            assertTrue(!accounts.isShowing());
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server's port open.
            server.stop();
        }
    }

    /** The track list's login handed on to the sign-in page, where the athlete presses Authorize; delivers the code. */
    private Runnable stravaSignIn(sTracksActivity a) throws Exception {
        pick(a, "Tracks");
        // The track list's result with extra_login 2 makes the activity open the Strava web view
        // with request code 9007.
        shadowOf(a).receiveResult(started(a, TrackListActivity.class, 9002).intent, Activity.RESULT_OK, new Intent().putExtra("extra_login", 2));
        Intent web = started(a, StravaWebView.class, 9007).intent;
        String page = StravaClient.authorizeUrl("http://localhost/exchange_token");
        // Calls the approve endpoint directly, with names, and keeps the redirect unfollowed so
        // its Location header still carries the code.
        HttpURLConnection approve = (HttpURLConnection) new URL(page.replace("/oauth/mobile/authorize", "/oauth/approve")
                + "&firstname=Anna&lastname=Berg").openConnection();
        approve.setInstanceFollowRedirects(false);
        String code = Uri.parse(approve.getHeaderField("Location")).getQueryParameter("code");
        // Delivering the code is deferred, so the caller decides when the token exchange starts.
        return () -> shadowOf(a).receiveResult(web, Activity.RESULT_OK, new Intent().putExtra("extra_access_code", code));
    }

    @Test
    public void trackListLoginHandsOffToStravaSignIn() throws Exception {
        StravaServer strava = new StravaServer(folder.newFolder("strava"), 0);
        try {
            SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(sTracksConfig.PREFS, 0);
            prefs.edit().putString("strava_url", "http://127.0.0.1:" + strava.port()).commit();
            sTracksActivity a = start();
            stravaSignIn(a).run();
            host.settle(2);
            // The server joins first and last name with a space, and the activity keeps the same
            // name.
            assertEquals("Anna Berg", prefs.getString("strava_user", ""));
            assertEquals("Anna Berg", a.stravaAccountName);
            assertTrue(!prefs.getString("strava_access_token", "").isEmpty());
            a.finish();
            host.settle(1);

            sTracksActivity b = start(); // read back at the next start, for the finish form
            assertEquals("Anna Berg", b.stravaAccountName);
            assertEquals(prefs.getString("strava_access_token", ""), b.stravaToken);
            Runnable result = stravaSignIn(b);
            synchronized (strava) { // the stand-in answers one request at a time: the token answer waits while the server goes away
                result.run();
                Thread.sleep(1000);
                // Points Strava at a port on the loopback that is expected to refuse connections,
                // while the server is still held.
                prefs.edit().putString("strava_url", "http://127.0.0.1:1").commit();
                new AuthHelper(b);
            }
            host.settle(2);
            // The error dialog's title is followed by text that names ConnectException.
            assertTrue(dialogText().matches("(?s)Strava Error\n.*ConnectException.*"));
        } finally {
            strava.stop();
        }
    }

    @Test
    public void sensorsDialogScansConnectsCalibratesAndResets() throws Exception {
        // AntRadio keeps static state, so it is cleared before this test uses it.
        AntRadio.reset();
        PackageInfo plugins = new PackageInfo();
        plugins.packageName = "com.dsi.ant.plugins.antplus";
        plugins.versionName = "3.8.0";
        // Only the plugins package is installed, so the dialog shows its version and reports the
        // radio service as not installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(plugins);
        sTracksActivity a = start();
        pick(a, "Sensors");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText().contains("ANT+ Plugins Service  3.8.0\nANT+ Radio Service  not installed."));

        AntRadio.putSensor("power", 12);
        d.findViewById(R.id.button_PWR).performClick(); // scan
        host.settle(1);
        // The first press scans and finds sensor 12; the second connects it, and its name is
        // saved.
        d.findViewById(R.id.button_PWR).performClick(); // connect the one found
        host.settle(1);
        assertEquals("connected 12", ((TextView) d.findViewById(R.id.sensor_text_PWR3)).getText().toString());
        assertEquals("12", a.getSharedPreferences(sTracksConfig.PREFS, 0).getString("power_connect_name", ""));
        d.findViewById(R.id.button_calibration).performClick();
        d.findViewById(R.id.button_auto_zero).performClick();
        host.settle(0.5);
        // Calibration and auto-zero each send one request to the connected power sensor, in this
        // order.
        assertEquals(Arrays.asList("power 12 calibrate", "power 12 auto_zero_on"), AntRadio.requests());

        // Added before the reset; afterwards the heart-rate list holds it while the power sensor
        // name is cleared.
        AntRadio.putSensor("hrate", 4711);
        assertEquals("12", a.powerSensorName);
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // reset, disconnecting the devices found
        host.settle(0.5);
        AlertDialog reset = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) find(reset.getWindow().getDecorView(), CheckBox.class, 0)).setChecked(true);
        // The first checkbox of the reset dialog is ticked before confirming.
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(4);
        assertEquals("", a.powerSensorName);
        assertTrue(a.hrDevices.contains("4711"));
        // Forgotten: the dialog shows no sensor, and the service's next start connects none.
        assertEquals("", a.getSharedPreferences(sTracksConfig.PREFS, 0).getString("power_connect_name", "?"));
        pick(a, "Sensors");
        // A reopened dialog shows no power sensor.
        assertEquals("", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.sensor_text_PWR2)).getText().toString());
    }

    @Test
    public void afterStartReleaseNotesPowerSaveNoticeAndSelfUpdate() throws Exception {
        File data = folder.newFolder("server"), version = new File(data, "version.txt");
        // Version 0 in the server file, with a stored version_code of 5, makes this the first
        // start after an update, which shows the release notes.
        Files.write(version.toPath(), "version=0\n".getBytes());
        VendorServer server = new VendorServer(data, 0, 0, 0);
        try {
            SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(sTracksConfig.PREFS, 0);
            prefs.edit().putString("update_url", "http://127.0.0.1:" + server.httpPort() + "/version").putInt("version_code", 5).commit();
            sTracksActivity a = start(); // the first start after an update
            Intent notes = shadowOf(a).getNextStartedActivity();
            assertEquals(FileViewerActivity.class.getName(), notes.getComponent().getClassName());
            assertEquals(a.releaseNotesFile.getPath(), notes.getStringExtra("file_name"));
            a.finish();

            PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
            // With power-save mode on, the next start shows a notice whose OK opens the battery
            // saver settings.
            shadowOf(power).setIsPowerSaveMode(true);
            sTracksActivity b = start();
            assertTrue(dialogText().contains("Energiesparmodus"));
            ok((AlertDialog) ShadowDialog.getLatestDialog());
            assertEquals("android.settings.BATTERY_SAVER_SETTINGS", shadowOf(b).getNextStartedActivity().getAction());
            b.finish();

            // Once the server reports 9.5, a start stores that version as update_version.
            Files.write(version.toPath(), "version=9.5\n".getBytes());
            start();
            assertEquals(9.5f, prefs.getFloat("update_version", 0), 0.001f);
        } finally {
            server.stop();
        }
    }

    /** The view of this class at this index, in the order of the view tree. */
    static View find(View view, Class<?> cls, int[] index) {
        // The counter is shared across the whole walk and is checked before it is decremented.
        // Index 2 skips the first match (2 to 1) and the second (1 to 0) and returns the third.
        // Returns null when there are fewer matches.
        if (cls.isInstance(view) && index[0]-- == 0) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), cls, index);
                if (found != null) return found;
            }
        return null;
    }

    static View find(View view, Class<?> cls, int index) {
        // Wraps the index in a one-element array so that every recursive call counts down the same
        // value.
        return find(view, cls, new int[] {index});
    }
}
