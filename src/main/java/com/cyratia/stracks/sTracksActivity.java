/*
 * Runs the app's main screen: it maps the volume keys and header presses to configurable actions,
 * handles results from the activities it starts, and runs the startup sequence. onCreate reads
 * build and version data, measures the screen, wires the splash and header views, and then takes
 * one of two paths. If the data service is running or a saved .gps file exists, it posts
 * StartupTask at once. Otherwise it posts InitTask (once location permission is held), runs a
 * spinner animation with a matching progress loop, and imports any file passed in the launch
 * intent. The threads share state through fields such as startupDone, animStarted and busy, and
 * through uiHandler, which is created on the UI thread so posted work runs there.
 */
package com.cyratia.stracks;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.strictmode.Violation;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyratia.activity.StravaWebView;
import com.cyratia.activity.TrackListActivity;
import com.cyratia.service.DataService;

import model.ActivityModel;
import model.SportProfile;
import dialogs.DialogBuilder;
import dialogs.BusyDialog;
import dialogs.ProgressWindow;
import net.SocketClient;
import tasks.BackgroundTask;
import util.HtmlUtil;
import track.TrackFile;
import track.TrackPoint;
import track.TrackFileWriter;
import strava.StravaClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.Executors;

/**
 * Every field and helper used below but not declared here (busy, buttonActions, runAction, trace,
 * uiHandler, gpsFile and so on) is inherited through sTracksInit.
 */
public class sTracksActivity extends sTracksInit
{
    /**
     * Consumes both volume keys unless their button slot hands them back to default dispatch.
     * Presses are counted on ACTION_DOWN and acted on at ACTION_UP. Key auto-repeat sends further
     * ACTION_DOWN events while the key is held, so the count tells a tap from a hold. A tap gives
     * one down and one up, so the count is 1 and the mapped action runs. A hold long enough for
     * three or more downs on volume up (five on volume down) only shows a message.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
        {
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        switch(keyCode)
            {
            case KeyEvent.KEYCODE_VOLUME_UP:

                // A value of 16 in slot 8 passes volume up to the default handling, so nothing is
                // counted and no action runs.
                if (buttonActions[8] == 16)
                    return super.dispatchKeyEvent(event);

                // Each ACTION_DOWN, including auto-repeats while the key is held, adds one to the
                // counter that the release below reads.
                if (action == KeyEvent.ACTION_DOWN)
                    volumeUpPresses++;

                if (action == KeyEvent.ACTION_UP)
                    {
                    // Counts of 1 or 2 run the action in slot 8. Three or more downs before the
                    // release count as a long press.
                    if (volumeUpPresses < 3)
                        runAction(8);
                    else
                        showMessage("Volume Up: Long");

                    // The counter is reset on every release, so the next press starts from zero
                    // whatever branch ran.
                    volumeUpPresses = 0;
                    }

                // True tells the framework the key is consumed, so the system volume does not
                // change while the key is mapped to an action.
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Unlike volume up, this key is kept by the app while busy even if its slot holds
                // 16, so it can always end the busy state.
                if (!busy && buttonActions[9] == 16)
                    return super.dispatchKeyEvent(event);

                if (action == KeyEvent.ACTION_DOWN)
                    volumeDownPresses++;

                if (action == KeyEvent.ACTION_UP)
                    {
                    if (volumeDownPresses < 5)
                        {
                        // While busy, a short volume-down press calls setActive(false) in place of
                        // the slot 9 action.
                        if (busy)
                            setActive(false);
                        else
                            runAction(9);
                        }

                    else
                        showMessage("Volume Down: Long");

                    volumeDownPresses = 0;
                    }

                return true;

            default:
                return super.dispatchKeyEvent(event);
            }
        }

    /**
     * Receives the results of the activities started with request codes in the 9000 range. The
     * early returns run in a fixed order: a visible splash ignores every result, 9005 returns
     * before the result code is checked, any result other than RESULT_OK stops, and 9100 stops
     * after that. The remaining codes are split into two chains: colour results (9001) are handled
     * first on their own, then one if/else chain covers file lists, waypoints, camera and
     * authorisation.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        trace("");
        trace("Activity Result");
        trace("requestCode =  " + requestCode);

        // While the splash layout is shown, results are dropped, including ones that would open
        // dialogs over it.
        if (splashLayout.getVisibility() == View.VISIBLE)
            {
            trace("skipped onActivityResult");
            return;
            }

        // Code 9005 returns before the RESULT_OK test, so it is traced even when the user
        // declined.
        if (requestCode == 9005)
            {
            trace("GPS Activation Request");
            return;
            }

        if (resultCode != RESULT_OK)
            {
            trace("resultCode != RESULT_OK");
            return;
            }

        // Code 9100 is only traced after a successful result. Nothing else is done with it here.
        if (requestCode == 9100)
            {
            trace("resultCode == GoogleFitClient.OAUTH_REQUEST");
            return;
            }

        // A null data Intent is traced but not returned on, because the camera branch (9000) below
        // must still run without it.
        if (data == null)
            trace("data = null");

        // Color Dialog Results
        if (data != null && requestCode == 9001)
            {
            // A colour of 0 or a missing index counts as no choice, so a pair containing the
            // colour value 0 is never stored. The param1 extra indexes colorPairs, and the matching page is
            // redrawn.
            int color1 = data.getIntExtra("color1", 0);
            int color2 = data.getIntExtra("color2", 0);
            int page = data.getIntExtra("param1", -1);

            // All three conditions must hold. For example, page 2 with two non-zero colours stores
            // the pair in colorPairs[2] and redraws page 2.
            if (page != -1 && color1 != 0 && color2 != 0)
                {
                colorPairs[page] = new int[] {color1, color2};
                refreshPage(page);
                }
            }

        // sTracks File Import
        if (data != null && (requestCode == 9002 || requestCode == 9008))
            {
            // Pending state is cleared before any of the import sub-branches run, including the
            // ones that return early.
            clearPending();

            // Jumping to the courses list takes priority over every other extra in the result,
            // with extra_file_path used as a folder here.
            if (data.hasExtra("extra_goto_courses"))
                {
                String dirPath = data.getStringExtra("extra_file_path");
                showCourses(dirPath);
                return;
                }

            // extra_login selects the login: 1 opens the account dialog, 2 starts the web view
            // under code 9007, whose access code is handled at the end of this method. Any other
            // value only returns.
            if (data.hasExtra("extra_login"))
                {
                int login = data.getIntExtra("extra_login", 0);

                if (login == 1)
                    showAccountDialog(null);

                if (login == 2)
                    {
                    Intent i = new Intent(this, StravaWebView.class);
                    startActivityForResult(i, 9007);
                    }

                return;
                }

            // File Import
            if (data.hasExtra("extra_file_path"))
                {
                // When a path is returned, the first matching extra decides how it is used, tested
                // in this order: course, resume, .gps file, text file, playback, track list
                // upload. A result without any of these extras just returns.
                String filePath = data.getStringExtra("extra_file_path");

                if (data.hasExtra("extra_course"))
                    {
                    File trackFile = new File(filePath);

                    // The course is converted off the UI thread. Its points are simplified into
                    // currentCourseFile, which is then summarised, loaded and announced to the
                    // service.
                    BackgroundTask task = new BackgroundTask()
                        {
                        @Override
                        public void work()
                            {
                            // replace removes every ".trk" in the file name, for example
                            // "ride.trk" becomes "ride" and that name labels the progress window.
                            final String name = trackFile.getName().replace(".trk", "");

                            TrackFileWriter writer = new TrackFileWriter(currentCourseFile);
                            // Both 1024-entry buffers are handed to the handler and the distance
                            // function together, so the two share the same point storage while the
                            // track is read.
                            final TrackPoint[] imported = new TrackPoint[1024];
                            final int[] indices = new int[1024];

                            final TrackDistanceFunction reportFunction = new TrackDistanceFunction
                                (
                                sTracksActivity.this, courseLength, imported
                                );

                            TrackFile track = new SimplifyTrackHandler
                                (
                                sTracksActivity.this, trackFile, writer, name, reportFunction, indices, imported
                                );

                            // Progress style 0 with a grey bar. The window is closed by
                            // DelayedCloseTask once reading and summarising are done.
                            ProgressWindow dialog = new ProgressWindow(sTracksActivity.this);
                            dialog.setProgressStyle(0);
                            dialog.setProgressColor(0xff999999);
                            dialog.setMessage("Loading " + name);
                            dialog.show();

                            // The order matters: the course file must be fully written by read()
                            // before summarize() and loadCourse() read it, and the service is told
                            // last so it loads the finished file.
                            track.read();
                            new TrackFile(currentCourseFile).summarize();

                            new DelayedCloseTask(sTracksActivity.this, dialog).execute();

                            loadCourse(currentCourseFile, true);
                            sendServiceCommand("load_current_course", "", null);
                            }
                        };

                    task.execute();
                    }


                else if (data.hasExtra("extra_resume"))
                    {
                    // Resuming reads an existing .trk file back through TrackRecorder while a
                    // progress dialog shows its name.
                    final File trkFile = new File(filePath);
                    trace("track_load_trk");
                    trace("trk_file = " + trkFile.getPath());
                    trace("");

                    // Resume Recording Dialog
                    String title = trkFile.getName().replace(".trk", "");
                    // The bar's maximum is the file size in whole KiB. A 307,200-byte file gives
                    // 300, and anything under 1024 bytes gives 0.
                    int maxProgress = (int)(trkFile.length() / 1024L);

                    final DialogBuilder dialog = new DialogBuilder(this, defaultTitle);

                    View progressLayout = dialog.setLayout(R.layout.progress);
                    final TextView nameLabel = (TextView)progressLayout.findViewById(R.id.progress_label);
                    final ProgressBar progressBar = (ProgressBar)progressLayout.findViewById(R.id.progress_value);
                    final TextView percentLabel = (TextView)progressLayout.findViewById(R.id.progress_percent);

                    nameLabel.setText(title);
                    progressBar.setMax(maxProgress);
                    progressBar.setProgress(0);
                    percentLabel.setText("00:00 h          0 m");
                    dialog.show();

                    // The recorder gets the bar and the time/distance label directly.
                    // TrackSaveTask gets the recorder and the dialog and runs in the background.
                    final TrackRecorder trackRecorder = new TrackRecorder(this, trkFile, progressBar, percentLabel);
                    new TrackSaveTask(sTracksActivity.this, title, trackRecorder, dialog).execute();
                    }

                else if (data.hasExtra("extra_gps_file"))
                    {
                    // Old GPS state is cleared before the chosen file replaces gpsFile.
                    clearGpsState();
                    final File importFile = new File(filePath);

                    // Open .gps file
                    try
                        {
                        // The picked file is copied over gpsFile byte for byte.
                        copyStream(new FileInputStream(importFile), gpsFile);
                        }

                    catch (IOException e)
                        {
                        // A failed copy leaves no partial state behind, and the screen is not restarted.
                        String err = e.toString();
                        gpsFile.delete();
                        showMessage(err);
                        return;
                        }

                    // Restart activity
                    uiHandler.postDelayed(new Runnable()
                        {
                        @Override
                        public void run()
                            {
                            // After half a second the activity is rebuilt. onCreate then finds the
                            // new gpsFile and takes the service startup path instead of the
                            // splash.
                            sTracksActivity.this.recreate();
                            }
                        },
                        500
                        );
                    }

                else if (data.hasExtra("extra_txt_file"))
                    {
                    File txtFile = new File(filePath);
                    openTxtFile(txtFile, false);
                    }

                else if (data.hasExtra("extra_play"))
                    {
                    // Playback needs mock locations. enabled stays false unless the check for this
                    // API level succeeds, and any exception (for example a missing setting, which
                    // makes equals throw) also leaves it false.
                    boolean enabled = false;

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                        {
                        // check if mock locations are active
                        try
                            {
                            String option = Settings.Secure.getString
                                (
                                getContentResolver(),
                                Settings.Secure.ALLOW_MOCK_LOCATION
                                );

                            // Before Android M the global developer setting is read, and any value
                            // other than "0" counts as enabled.
                            if (!option.equals("0"))
                                enabled = true;
                            }

                        catch (Exception ex)
                            {
                            enabled = false;
                            }
                        }

                    else
                        {
                        // check if mock locations are active
                        try
                            {
                            AppOpsManager opsManager =
                                (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);

                            // From Android M on, the mock-location app-op for this app's own uid
                            // and package must be MODE_ALLOWED. Any other mode leaves playback
                            // refused.
                            if (opsManager.checkOp
                                (
                                AppOpsManager.OPSTR_MOCK_LOCATION,
                                android.os.Process.myUid(), getPackageName()
                                ) == AppOpsManager.MODE_ALLOWED)
                                enabled = true;
                            }

                        catch (Exception ex)
                            {
                            enabled = false;
                            }
                        }

                    if (!enabled)
                        {
                        String appTitle = "Track Playback";
                        String message = "Mock Locations have to be enabled for this App in the developper settings.";
                        showInfo(appTitle, message, 0L);
                        }

                    else
                        {
                        File importFile = new File(filePath);
                        String title = importFile.getName().replace(".trk", "");
                        final DialogBuilder dialog = new DialogBuilder(this, "Playback");
                        dialog.setMessage(title);

                        ViewGroup skipRow, speedRow, distanceRow, accuracyRow;
                        LinearLayout form;
                        TextView text;
                        CheckBox skipBreaksBox;
                        EditText speedFactorText, startDistanceText, accuracyText;

                        // Each row is a label half the screen wide and an eleventh of it high,
                        // next to its control. On a 1080-pixel-wide screen the labels are 540 by
                        // 98 pixels and the edit fields 308 pixels wide.
                        skipRow = new LinearLayout(this);
                        text = dialog.newTextView();
                        text.setWidth((int)(screenWidth/2.0f));
                        text.setHeight((int)(screenWidth/11.0f));
                        text.setTextSize(18);
                        text.setPadding(dpToPx(10), 0,0,0);
                        text.setText("Skip Breaks");
                        skipBreaksBox = dialog.newCheckBox();
                        skipBreaksBox.setPadding(dpToPx(10), 0,0,0);
                        skipBreaksBox.setChecked(true);
                        skipRow.addView(text);
                        skipRow.addView(skipBreaksBox);

                        speedRow = new LinearLayout(this);
                        text = dialog.newTextView();
                        text.setWidth((int)(screenWidth/2.0f));
                        text.setHeight((int)(screenWidth/11.0f));
                        text.setTextSize(18);
                        text.setPadding(dpToPx(10), 0,0,0);
                        text.setText("Speed Factor");
                        speedFactorText = dialog.newEditText();
                        speedFactorText.setWidth((int)(screenWidth/3.5f));
                        // Defaults are speed factor 1, start distance 0 and accuracy 5.0, with
                        // breaks skipped. setSelection(1) puts the cursor after the first
                        // character, which for "5.0" is after the 5.
                        speedFactorText.setText("1");
                        speedFactorText.setSelection(1);
                        speedRow.addView(text);
                        speedRow.addView(speedFactorText);

                        distanceRow = new LinearLayout(this);
                        text = dialog.newTextView();
                        text.setWidth((int)(screenWidth/2.0f));
                        text.setHeight((int)(screenWidth/11.0f));
                        text.setTextSize(18);
                        text.setPadding(dpToPx(10), 0,0,0);
                        text.setText("Start Distance");
                        startDistanceText = dialog.newEditText();
                        startDistanceText.setWidth((int)(screenWidth/3.5f));
                        startDistanceText.setText("0");
                        startDistanceText.setSelection(1);
                        distanceRow.addView(text);
                        distanceRow.addView(startDistanceText);

                        accuracyRow = new LinearLayout(this);
                        text = dialog.newTextView();
                        text.setWidth((int)(screenWidth/2.0f));
                        text.setHeight((int)(screenWidth/11.0f));
                        text.setTextSize(18);
                        text.setPadding(dpToPx(10), 0,0,0);
                        text.setText("GPS Accuracy");
                        accuracyText = dialog.newEditText();
                        accuracyText.setWidth((int)(screenWidth/3.5f));
                        accuracyText.setText("5.0");
                        accuracyText.setSelection(1);
                        accuracyRow.addView(text);
                        accuracyRow.addView(accuracyText);

                        // The four rows are stacked vertically and the form becomes the dialog's
                        // content view.
                        form = new LinearLayout(this);
                        form.setOrientation(LinearLayout.VERTICAL);
                        form.addView(skipRow);
                        form.addView(speedRow);
                        form.addView(distanceRow);
                        form.addView(accuracyRow);
                        dialog.setView(form);

                        // The listener is given the input views themselves, not their current
                        // text, along with the track path.
                        dialog.setPositiveButton("Play", new PlaybackDialogListener
                            (
                            sTracksActivity.this, speedFactorText, accuracyText, startDistanceText, skipBreaksBox, filePath
                            )
                            );

                        // Cancel passes a null listener, so it only closes the dialog.
                        dialog.setNegativeButton(cancelText, null);
                        dialog.show();
                        }
                    }

                else if (data.hasExtra("extra_track_list_upload"))
                    {
                    // The chosen file goes to uploadTrackList with the mode value 3.
                    File importFile = new File(filePath);
                    uploadTrackList(3, importFile);
                    }

                return;
                }
            }

        // Return From Waypoint Files List Activity
        else if (data != null && requestCode == 9004)
            {
            trace("Waypoint File Request");
            // Waypoint mode is switched on before any extra is looked at, so it is on even when
            // the result carries no usable extra.
            setWaypointMode(true);

            // Add New Waypoint
            if (data.hasExtra("extra_new_waypoint"))
                {
                // A request for a new waypoint opens the "Waypoint" editor and skips the file
                // handling below.
                showNewWaypoint("Waypoint", true);
                return;
                }

            // Set Home or Waypoint pressed in Waypoint File List
            if (data.hasExtra("extra_file_path"))
                {
                String path = data.getStringExtra("extra_file_path");
                trace("file = " + path);
                File waypointFile = new File(path);

                // A path that is not an existing regular file is only traced, and the map is left
                // alone.
                if (waypointFile.isFile())
                    {
                    geo.Waypoint waypoint = new geo.Waypoint();
                    waypoint.read(waypointFile);

                    // The pager is moved only when the result asks to show the waypoint and page 3
                    // is enabled.
                    if (data.hasExtra("extra_show_waypoint") && pageEnabled[3])
                        {
                        int index = viewPager.getCurrentItem();

                        // The search steps forward from the current pager item until pageIndex
                        // maps it to page 3. It relies on page 3 being enabled, which was checked
                        // above.
                        while (pageIndex(index) != 3)
                            index++;

                        viewPager.setCurrentItem(index, false);

                        mapView.moveTo(waypoint.getLocation(), true);

                        // After centering on the waypoint the zoom is fixed at 15, and the chart
                        // is refreshed to match.
                        mapView.setZoom(15);
                        mapView.postInvalidate();

                        updateChart();
                        }
                    }

                else
                    trace(path + " non-existing.");
                }

            return;
            }

        // return from waypoint list selection
        else if (data != null && (requestCode == 9003))
            {
            // Every missing extra keeps its default here, so a result without coordinates shows a
            // location at 0,0 with an empty name.
            double latitude = 0;
            double longitude = 0;
            double altitude = 0;
            String name = "";
            boolean selected = false;

            if (data.hasExtra("waypoint_latitude"))
                latitude = data.getDoubleExtra("waypoint_latitude", 0);

            if (data.hasExtra("waypoint_longitude"))
                longitude = data.getDoubleExtra("waypoint_longitude", 0);

            if (data.hasExtra("waypoint_altitude"))
                altitude = data.getDoubleExtra("waypoint_altitude", 0);

            if (data.hasExtra("waypoint_name"))
                name = data.getStringExtra("waypoint_name");

            if (data.hasExtra("waypoint_selected"))
                selected = data.getBooleanExtra("waypoint_selected", false);

            final Location location = new Location("map");
            location.setLatitude(latitude);
            location.setLongitude(longitude);

            // An altitude of exactly -9999.0 leaves the location without altitude, and getAltitude
            // then reports 0.0. Other values are rounded by adding 0.5 and truncating: 412.6
            // becomes 413, while -3.7 becomes -3.
            if (altitude != -9999.0)
                location.setAltitude((int)(altitude+0.5));

            // New Waypoint Position in track map
            mapView.moveTo(location, true);

            // Only a selected waypoint opens the editor. Otherwise the map has already moved and
            // nothing else happens.
            if (selected)
                {
                String title = defaultWaypointTitle;
                final String oldName = name;

                if (name.equals("Home"))
                    title = "Home Position";

                // Edit Waypoint Dialog

                final DialogBuilder dialog = new DialogBuilder(this, title);
                // Auto-dismiss is off, so the dialog stays open after a button press until the
                // button's own listener closes it, as DialogCloseListener does for Cancel.
                dialog.setAutoDismiss(false);

                View waypointLayout = dialog.setLayout(R.layout.waypoint);
                // photoView is a field, so the camera result (code 9000) can later put the new
                // picture into this same dialog.
                photoView = (ImageView)waypointLayout.findViewById(R.id.waypoint_image);

                // Load Waypoint Photo
                File photoFile = new File(photoDir, oldName + ".jpg");

                // The photo is looked up as "<name>.jpg" in photoDir using the name before
                // editing. If there is none, the default waypoint drawable is shown.
                if (photoFile.isFile())
                    {
                    Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getPath());
                    photoView.setImageBitmap(bitmap);
                    }

                else
                    photoView.setImageResource(R.drawable.waypoint);

                TextView headerText = (TextView)waypointLayout.findViewById(R.id.waypoint_header);
                headerText.setText(waypointTitle);

                // address table row
                final TextView addressView = (TextView)waypointLayout.findViewById(R.id.waypoint_location);
                TextView nameView = (TextView)waypointLayout.findViewById(R.id.waypoint_name);

                nameView.setText("Name");

                final EditText nameEdit = (EditText)waypointLayout.findViewById(R.id.waypoint_name_value);
                nameEdit.setText(oldName);
                nameEdit.setSelection(oldName.length());
                nameEdit.requestFocus();

                // hide on Home
                if (oldName.equals("Home"))
                    {
                    // For the waypoint named "Home" the name row is hidden, so its name cannot be
                    // edited here.
                    nameView.setVisibility(View.GONE);
                    nameEdit.setVisibility(View.GONE);
                    }

                // latitude table row
                TextView latitudeView = (TextView)waypointLayout.findViewById(R.id.waypoint_latitude);
                // Labels come from fieldLabels: index 15 for latitude, 16 for longitude and 9 for
                // elevation.
                latitudeView.setText(fieldLabels[15]);

                final EditText latitudeEdit = (EditText)waypointLayout.findViewById(R.id.waypoint_latitude_value);
                // Coordinates are shown with six decimals, for example 48.1 becomes "48.100000".
                latitudeEdit.setText(formatText("%.6f", latitude));

                // longitude table row
                TextView longitudeView = (TextView)waypointLayout.findViewById(R.id.waypoint_longitude);
                longitudeView.setText(fieldLabels[16]);

                final EditText longitudeEdit = (EditText)waypointLayout.findViewById(R.id.waypoint_longitude_value);
                longitudeEdit.setText(formatText("%.6f", longitude));

                TextView elevationView = (TextView)waypointLayout.findViewById(R.id.waypoint_elevation);
                elevationView.setText(fieldLabels[9]);

                // elevation table row
                final EditText elevationEdit = (EditText)waypointLayout.findViewById(R.id.waypoint_elevation_value);
                // Elevation is taken from the location, so it shows the rounded value from above,
                // or 0.00 when the altitude was left unset.
                elevationEdit.setText(formatText("%.2f", location.getAltitude()));

                // Save reads the name, longitude, latitude and elevation fields and gets the
                // dialog, since the dialog does not close by itself.
                dialog.setPositiveButton(okText, new SaveWaypointListener
                    (
                    sTracksActivity.this,
                    nameEdit, longitudeEdit, latitudeEdit, elevationEdit, dialog
                    )
                    );

                dialog.setNeutralButton("Foto", new WaypointPhotoListener(sTracksActivity.this, nameEdit, dialog));

                dialog.setNegativeButton(cancelText, new DialogCloseListener(sTracksActivity.this, dialog));
                // The keyboard is opened along with the dialog because the name field already has
                // focus.
                dialog.showWithKeyboard();

                // Touch Waypoint Photo
                photoView.setOnTouchListener(new WaypointPhotoTouchListener(sTracksActivity.this, nameEdit, dialog));

                // Initiate Reverse Geolocation
                addressView.setText("");

                // The address row is cleared first and then filled by the lookup task for the
                // original coordinates, not for any edited values.
                new LocationLookupTask
                    (
                    this,
                    latitude, longitude, addressView
                    ).execute();

                }
            }

        else if (requestCode == 9000)
            {
            // Code 9000 is also reached with null data. In that case bitmap stays null and the
            // JPEG file already in photoDir is sent unchanged.
            trace("requestCode = CAMERA_PIC");
            Bitmap bitmap = null;

            if (data != null)
                {
                Bundle extras = data.getExtras();

                if (extras == null)
                    {
                    trace("extras = null");
                    return;
                    }

                // The picture is read from the "data" extra of the result. A missing Bundle or
                // bitmap ends the branch before anything is sent.
                bitmap = (Bitmap)extras.get("data");

                if (bitmap == null)
                    {
                    trace("bitmap = null");
                    return;
                    }
                }

            // The open waypoint dialog, if any, shows the new picture at once, before the upload
            // starts.
            if (bitmap != null && photoView != null)
                photoView.setImageBitmap(bitmap);

            final Bitmap newBitmap = bitmap;

            // Init Progress Dialog
            final BusyDialog dialog = new BusyDialog(this);
            // The busy dialog cannot be cancelled. Every path through the background work ends by
            // posting RefreshTask with it.
            dialog.setProgressStyle(1);

            dialog.setMessage("Sending Foto ... ");
            dialog.setCancelable(false);
            dialog.show();

            BackgroundTask task = new BackgroundTask()
                {
                @Override
                public void work()
                    {
                    // The upload always uses the fixed name waypoint.jpg in photoDir, so each new
                    // photo overwrites the previous one.
                    File waypointFile = new File(photoDir, "waypoint.jpg");
                    trace("send_bitmap: name = " + waypointFile.getName());

                    GregorianCalendar calendar = new GregorianCalendar();
                    // The timestamp sent in the header line uses the pattern yyyy-MM-dd-HH-mm-ss
                    // in the device's time zone.
                    String dateStr = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(calendar.getTime());

                    if (newBitmap != null)
                        {
                        // A photo that is not written is not sent: the file may still hold the
                        // previous one.
                        try (FileOutputStream out = new FileOutputStream(waypointFile))
                            {
                            // JPEG quality 95. A false return from compress is turned into an
                            // IOException so it goes the same way as a write error.
                            if (!newBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out))
                                throw new IOException("cannot write " + waypointFile.getPath());
                            showMessage("Bitmap: " + waypointFile.getPath());
                            }
                        catch (Exception ex)
                            {
                            showMessage(ex.toString());
                            uiHandler.post(new TaskRunnable(new RefreshTask(dialog)));
                            return;
                            }
                        }

                    else
                        showMessage("JPG-File: " + waypointFile.getPath());

                    trace("send: " + waypointFile.getPath());
                    trace("size =  " + (int)waypointFile.length());

                    // The upload protocol is: connect with a 5 s timeout, send a header line, wait
                    // for "ok", wait 1 s, send the file, wait for a second "ok", wait 1 s, then
                    // disconnect. Any reply other than "ok" is traced and the connection closed.
                    SocketClient client = new UploadClient(sTracksActivity.this, dialog);
                    client.setTimeout(5000);

                    if (!client.connect(serverHost, 8888))
                        trace("send_bitmap: connect failed");

                    else
                        {
                        // For device "pixel" and versionScale 1.234, the header reads "pixel 1.23
                        // bmp " followed by the timestamp.
                        client.writeLine(formatText("%s %.2f bmp %s", deviceName, versionScale, dateStr));
                        String reply = client.readLine();

                        if (!reply.equals("ok"))
                            {
                            trace("send_bitmap: " + reply);
                            client.disconnect();
                            }

                        else
                            {
                            long delay = 1000;

                            try
                                {
                                // An interrupted pause is ignored, and the file is sent anyway.
                                Thread.sleep(delay);
                                }
                            catch (InterruptedException ex)
                                {
                                }

                            client.sendFile(waypointFile);
                            trace("send_bitmap finished");

                            String reply2 = client.readLine();

                            if (!reply2.equals("ok"))
                                {
                                trace("send_bitmap: " + reply2);
                                client.disconnect();
                                }

                            else
                                {
                                try
                                    {
                                    Thread.sleep(delay);
                                    }
                                catch (InterruptedException ex)
                                    {
                                    }

                                client.disconnect();
                                }
                            }
                        }

                    // Reached after success and after every connect or reply failure, so the
                    // dialog is always closed on the UI thread.
                    uiHandler.post(new TaskRunnable(new RefreshTask(dialog)));
                    }
                };

            task.execute();
            return;
            }

        else if (data != null && (requestCode == 9007) && data.hasExtra("extra_access_code"))
            {
            // The access code from the web view is exchanged by stravaClient. The resulting tokens
            // arrive in the onTokenUpdate callback defined in onCreate.
            String access_code = data.getStringExtra("extra_access_code");
            stravaClient.exchangeCode(access_code);

            return;
            }
        }

    @Override
    public void onAttachedToWindow()
        {
        super.onAttachedToWindow();
        }

    /**
     * Back is ignored while busy. Otherwise it acts on the topmost state in this order: splash,
     * layout edit mode, SRTM mode, details page, and only then exits the app.
     */
    @Override
    public void onBackPressed()
        {
        trace("onBackPressed");

        if (busy)
            return;

        if (splashLayout.getVisibility() == View.VISIBLE)
            {
            // On the splash the first press only sets startupDone, which also speeds up the
            // progress loop. If startupDone was already true (from a touch, the end of the
            // animation or an earlier press), DelayedBackRunnable is posted instead.
            if (startupDone)
                uiHandler.post(new DelayedBackRunnable(this, false));

            startupDone = true;
            return;
            }

        if (editMode)
            {
            // In layout edit mode Back leaves edit mode (stopLayoutEdit(true) saves the layout) instead
            // of the branches below.
            stopLayoutEdit(true);
            return;
            }

        // Only one of these three is done per press, so leaving the app from SRTM mode takes a
        // second press.
        if (srtmMode)
            setSrtmMode(false);

        else if (detailsPage)
            hideDetails();

        else
            exitApp();
        }

    /**
     * Only traces the new orientation and UI mode. Nothing is relaid out here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
        {
        super.onConfigurationChanged(newConfig);

        String orientationStr = "";
        String modeStr = "";

        switch (newConfig.orientation)
            {
            case Configuration.ORIENTATION_LANDSCAPE:
                orientationStr = "landscape";
                break;

            case Configuration.ORIENTATION_PORTRAIT:
                orientationStr = "portrait";
                break;

            case Configuration.ORIENTATION_UNDEFINED:
                orientationStr = "undefined";
                break;
            }

        // Only desk, normal and undefined UI types are named. Any other type leaves modeStr empty,
        // so the trace reads " (day)" or " (night)" alone.
        switch (newConfig.uiMode & Configuration.UI_MODE_TYPE_MASK)
            {
            case Configuration.UI_MODE_TYPE_DESK:
                modeStr = modeStr + "desk";
                break;

            case Configuration.UI_MODE_TYPE_NORMAL:
                modeStr = modeStr + "normal";
                break;

            case Configuration.UI_MODE_TYPE_UNDEFINED:
                modeStr = modeStr + "undefined";
                break;
            }

        // The night bit is checked separately from the type, so a desk in night mode traces as
        // "desk (night)".
        if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
            modeStr = modeStr + " (night)";
        else
            modeStr = modeStr + " (day)";


        trace("Configuration changed:");
        trace("orient = " + orientationStr);
        trace("uimode = " + modeStr);
        trace("");
        }

    /**
     * Builds everything the screen needs, then splits on the service state. If the service is
     * running or gpsFile exists, it posts StartupTask and returns. Otherwise it posts InitTask (if
     * permission is held), starts the splash spinner and its progress thread, and handles a launch
     * intent that carries a file.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        // Taken before super.onCreate so the trace near the end of the splash path covers the
        // whole method.
        startTime = System.currentTimeMillis();

        super.onCreate(savedInstanceState);

        // The theme is set before the layout is inflated, so that the window and its views get it.
        setTheme(android.R.style.Theme_Holo_NoActionBar);

        setContentView(R.layout.main);
        // instance is set right after the layout is inflated, so the views below exist when other
        // code reaches the activity through it.
        instance = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
            Window window = getWindow();
            // Drawing the status bar background and clearing translucency are both needed before
            // setStatusBarColor takes effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.setStatusBarColor(0xff202020);
            }

        // firstLaunch is 0 only when there is no saved state bundle, and 1 when the system
        // recreates the activity.
        firstLaunch = savedInstanceState == null ? 0 : 1;

        // static inits
        DialogBuilder.defaultStyle = dialogStyle;
        // The dialog defaults are static and set before any DialogBuilder is created, so every
        // dialog built later uses this style and header colour.
        DialogBuilder.defaultTheme = R.color.dialog_header;
        DialogBuilder.setDefaultIcon(R.color.progress_text_color);

        // Both handler fields share one Handler made on the UI thread, so the background tasks
        // below can post UI work through it.
        handler = uiHandler = new Handler();
        appContext = getApplicationContext();

        // root initialization
        packageName = getPackageName();
        appName = getString(R.string.sTracks);
        this.model = assetHelper = new ActivityModel(this);
        // The revision text is read from the app's assets through the activity model.
        revision = this.model.readAsset("revision.txt");

        long buildSeconds = 0L;

        try
            {
            // buildtime.txt holds seconds. If it is missing or not numeric, buildSeconds stays 0.
            buildSeconds = Long.parseLong(model.readAsset("buildtime.txt"));
            }
        catch (Exception ex)
            {
            }

        // Converted to milliseconds for Date formatting: 1,000 seconds gives 1,000,000 ms.
        buildTime = buildSeconds * 1000L;

        int flavor = 0;

        try
            {
            // playstore.txt selects the flavour 0, 1 or 2. If it cannot be read or parsed, flavour
            // 0 is used.
            flavor = Integer.parseInt(model.readAsset("playstore.txt"));
            }
        catch (Exception ex)
            {
            }

        sTracksRoot.flavor = flavor;

        // Playstore variant pro display name
        if (sTracksRoot.flavor == 2)
            appName += " Pro";

        // get application title from resources
        appTitle = getString(R.string.title);
        // The display title comes from the title resource, separate from appName.
        applyTitle(appTitle);

        PackageManager pm = getPackageManager();
        versionCode = 0;
        versionName = "0.00";
        versionScale = 0;

        try
            {
            android.content.pm.ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            targetSdk = info.targetSdkVersion;

            android.content.pm.PackageInfo pi = pm.getPackageInfo(packageName, 0);
            // versionName comes from the package info, while versionCode below comes from
            // HtmlUtil. If the lookup throws, versionName stays "0.00".
            versionName = pi.versionName;
            }

        catch (Exception ex)
            {
            }

        versionCode = HtmlUtil.getVersionCode(this);
        // versionScale is versionCode in thousands, for example 1234 becomes 1.234, which is what
        // the photo upload header sends.
        appVersion = versionScale = versionCode / 1000.0f;

        // detect version code change
        SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
        // On a first install nothing is stored, so the previous code reads as 0.
        previousBuild = previousVersionCode = settings.getInt("version_code", 0);
        // After an update the layout keys of older builds are skipped and the release notes shown.
        showReleaseNotes = upgraded = previousVersionCode != 0 && previousVersionCode != versionCode;

        SharedPreferences.Editor editor = settings.edit();
        // The current code is saved on every start, so the upgrade flag is set only on the first
        // start after the code changes. For example, 1200 stored and 1210 installed sets it once.
        editor.putInt("version_code", versionCode);
        editor.apply();

        // Version Status
        if (sTracksRoot.flavor == 0)
            {
            // The suffix marks the flavour: flavour 0 gets " D" for a package ending in "devel"
            // and " R" otherwise, 1 gets " L" and 2 gets " P". So "2.1" in flavour 2 shows as "2.1
            // P".
            if (packageName.endsWith("devel"))
                versionName += " D";
            else
                versionName += " R";
            }

        if (sTracksRoot.flavor == 1)
            versionName += " L";

        if (sTracksRoot.flavor == 2)
            versionName += " P";

        // An empty anonymous subclass of SportProfile is used as the permission helper, and only
        // fine location is requested.
        permissions = new SportProfile(this, appName)
            {
            };

        permissions.setLanguage(language);
        permissions.addPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        // A status of 0 lets InitTask run further down. onRequestPermissionsResult sets it to 0
        // once everything is granted.
        permissionStatus = permissions.checkPermissions();

        // The folders are set up before the gpsFile check below, which reads one of the files in
        // them.
        initFolders();

        // handle multiwindow mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            isInMultiWindowMode();

        // Devel Version only: check for strict mode violations
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && packageName.endsWith("devel"))
            {
            // The StrictMode policy is installed only for packages ending in "devel" on Android P
            // or later. It detects all VM violations and logs them.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            builder.detectAll();
            builder.penaltyLog();

            // The listener runs on its own single-thread executor and traces the violation's class
            // and stack trace before deciding.
            builder.penaltyListener(
                Executors.newSingleThreadExecutor(),
                new StrictMode.OnVmViolationListener()
                    {
                    @Override
                    public void onVmViolation(Violation violation)
                        {
                        Class vc = violation.getClass();
                        String clName = vc.getName();
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        violation.printStackTrace(pw);

                        trace("Strict Mode");
                        trace(clName);
                        trace("");
                        trace("Strack Trace");
                        trace(sw.toString());
                        trace("");

                        // These three violation classes are only traced. Any other kind is
                        // rethrown on the listener thread, wrapped in a RuntimeException.
                        if (clName.equals("android.os.strictmode.LeakedClosableViolation")) return;
                        if (clName.equals("android.os.strictmode.IncorrectContextUseViolation")) return;
                        if (clName.equals("android.os.strictmode.InstanceCountViolation")) return;

                        throw new RuntimeException("Strict Mode Violation", violation);
                        }
                    }
                );

            StrictMode.setVmPolicy(builder.build());
            }

        // Screen geometry
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // getSize gives the area available to the app, without system decorations. The display and
        // screen fields are set together from it.
        displayWidth = screenWidth = size.x;
        displayHeight = screenHeight = size.y;
        realScreenHeight = screenHeight;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
            Point realSize = new Point();
            display.getRealSize(realSize);
            // From API 17 the real height including system bars replaces the fallback, which keeps
            // screenHeight on older devices.
            realHeight = realScreenHeight = realSize.y;
            }

        heightDp = toDp(screenHeight);
        widthDp = toDp(screenWidth);
        realHeightDp = toDp(realScreenHeight);

        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // A screen-bright wake lock is created here. It is acquired in onResume and released in
        // onPause and onDestroy.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "sTracksPowerManagerTag");

        // get ANT+ plugin versions
        try
            {
            // Each lookup throws when the package is not installed. The catch then leaves the
            // version field untouched, and antAvailable is set to 1 only when the plugins package
            // is present.
            PackageInfo plPi = pm.getPackageInfo("com.dsi.ant.plugins.antplus", 0);

            // With the plugins service the ANT+ sensors are available.
            if (plPi != null)
                {
                antPluginsVersion = plPi.versionName;
                antAvailable = 1;
                }
            }

        catch (Exception ex)
            {
            }

        try
            {
            PackageInfo socketPi = pm.getPackageInfo("com.dsi.ant.service.socket", 0);

            if (socketPi != null)
                antRadioVersion = socketPi.versionName;

            }

        catch (Exception ex)
            {
            }

        try
            {
            PackageInfo usbPi = pm.getPackageInfo("com.dsi.ant.usbservice", 0);

            if (usbPi != null)
                antUsbVersion = usbPi.versionName;
            }

        catch (Exception ex)
            {
            }

        // This client receives the callbacks from Strava authorisation. Messages and log lines are
        // routed to the toast helper and the trace.
        stravaClient = new StravaClient()
            {
            @Override
            public void onMessage(String message)
                {
                showMessage(message);
                }

            @Override
            public void onTokenUpdate(
                String accessToken, String refreshToken, long expiresAt, boolean ok)
                {
                // expiresAt is in seconds, so it is multiplied by 1000 for Date. An expiry of 3600
                // is 3,600,000 ms after the epoch.
                Date expiresAtDate = new Date(1000L * expiresAt);
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                String timeStr = timeFormat.format(expiresAtDate);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String dateStr = dateFormat.format(expiresAtDate);

                // The tokens are stored even when the access token is empty, but only a non-empty
                // one leads to the name lookup and saving below.
                stravaAccessToken = accessToken;
                stravaRefreshToken = refreshToken;
                stravaExpiresAt = expiresAt;

                // token has been successfully acquired
                if (!accessToken.equals(""))
                    {
                    // get athlete name
                    String[] names = {"", "", ""};
                    // getAthleteName fills the array passed in. If the client then has no user,
                    // its error is shown and nothing is saved.
                    stravaClient.getAthleteName(names);

                    if (stravaClient.getUser() == null)
                        {
                        String errMessage = stravaClient.getErrorMessage();
                        showAlert("Strava Error", errMessage);
                        return;
                        }

                    // The display name is the first two entries joined by a space, for example
                    // "Ann" and "Lee" give "Ann Lee".
                    stravaUserName = names[0] + " " + names[1];
                    updateAccountUi();

                    trace("");
                    trace("strava_update");
                    trace("user_name:     " + stravaUserName);
                    // Tokens are masked in the trace and only the expiry time is written out.
                    trace("access_token:  ***");
                    trace("refresh_token: ***");
                    trace("expires at:    " + dateStr + " " + timeStr);
                    trace("");

                    // The state is saved only after the user lookup has succeeded.
                    saveStravaState(true);
                    showMessage("Strava Token  " + timeStr);
                    }
                }

            @Override
            public void onLog(String message)
                {
                trace(message);
                }
            };

        SimpleDateFormat bdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // With a buildTime of 0, this formats the epoch in local time.
        buildDate = bdf.format(buildTime);

        // Whole Activity
        rootView = mainLayout = rootLayout = (LinearLayout)findViewById(R.id.main_layout);
        // Writes the visible flag so the system bars are shown. The change listener further down
        // is empty.
        rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        // Splash Layout
        startView = splashLayout = (LinearLayout)findViewById(R.id.splash_layout);
        startTitleLayout = splashTitle = (TextView)findViewById(R.id.splash_title);
        startInfoLayout = (LinearLayout)findViewById(R.id.splash_info_layout);

        homeButton = (Button)findViewById(R.id.home_button);
        // The parent of the home button is kept as the splash button layout.
        startButtonLayout = (View)homeButton.getParent();
        // The three splash buttons turn white while pressed and grey again on release. Their touch
        // listeners return false so the click still fires.
        homeButton.setTextColor(0xff707070);
        homeButton.setText("Home Page");

        homeButton.setOnTouchListener(new View.OnTouchListener()
            {
            public boolean onTouch(View v, MotionEvent event)
                {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    ((Button)v).setTextColor(0xffffffff);

                if (event.getAction() == MotionEvent.ACTION_UP)
                    ((Button)v).setTextColor(0xff707070);

                return false; // false is required for onClick()
                }
            }
        );

        homeButton.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View view)
                {
                openUrl("http://www.app-home.example/tracks");
                }
            }
        );

        helpButton = (Button)findViewById(R.id.help_button);
        helpButton.setTextColor(0xff707070);
        helpButton.setText("Help Pages");

        helpButton.setOnTouchListener(new View.OnTouchListener()
            {
            public boolean onTouch(View v, MotionEvent event)
                {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    ((Button)v).setTextColor(0xffffffff);

                if (event.getAction() == MotionEvent.ACTION_UP)
                    ((Button)v).setTextColor(0xff707070);

                return false; // false is required for onClick()
                }
            }
        );

        helpButton.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View view)
                {
                openHelpPage("index.html");
                }
            }
        );

        importButton = (Button)findViewById(R.id.import_button);
        importButton.setTextColor(0xff707070);
        importButton.setOnTouchListener(new View.OnTouchListener()
            {
            public boolean onTouch(View v, MotionEvent event)
                {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    ((Button)v).setTextColor(0xffffffff);

                if (event.getAction() == MotionEvent.ACTION_UP)
                    ((Button)v).setTextColor(0xff707070);

                return false; // false is required for onClick()
                }
            }
        );

        importButton.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View view)
                {
                openTxtFile(releaseNotesFile, false);
                }
            }
        );

        // All three buttons start hidden. Their visibility later decides what a touch on the
        // splash does.
        homeButton.setVisibility(View.GONE);
        helpButton.setVisibility(View.GONE);
        importButton.setVisibility(View.GONE);

        // main Icon
        spinnerIcon = (ImageView)splashLayout.findViewById(R.id.logo_image);
        spinnerIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoIcon = (ImageView)splashLayout.findViewById(R.id.logo_image2);
        logoIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // The icon padding is derived from the screen width. At 1080 px: left0 is 129, right0 and
        // bottom0 are 258, imageScale is 822/256 ≈ 3.21, so left0 becomes 127 and top0 becomes
        // 132.
        int left0 = (int)(screenWidth * 0.12f);
        int top0 = left0;
        int right0 = 2 * left0;
        int bottom0 = 2 * left0;

        float imageScale = (screenWidth - right0) / 256.0f;
        left0 = (int)(left0 - 0.5 * imageScale);
        top0 = (int)(top0 + imageScale);

        // The right and bottom padding are the remainders: at 1080 px this gives 127, 132, 131 and
        // 126 pixels. Both icons get the same padding, so they overlap exactly.
        spinnerIcon.setPadding(left0, top0, right0-left0, bottom0-top0);
        spinnerIcon.setImageResource(R.drawable.compass);

        logoIcon.setPadding(left0, top0, right0-left0, bottom0-top0);
        logoIcon.setImageResource(R.drawable.splash_icon);

        // Progress Bar
        startProgressLayout = splashProgress = (ProgressBar)splashLayout.findViewById(R.id.splash_progress);
        // The splash bar uses the same maxProgress that later sets the rotation's duration and the
        // end of the progress loop.
        splashProgress.setMax(maxProgress);

        // Version Name
        TextView versionText = (TextView)splashLayout.findViewById(R.id.splash_version);
        versionText.setText("Version " + versionName);

        // Build Date
        TextView buildText = (TextView)splashLayout.findViewById(R.id.splash_build);
        startProgressText = buildText;

        // The date pattern is 19 characters long, so cutting at 16 drops the seconds: "yyyy/MM/dd
        // HH:mm" remains.
        if (buildDate.length() > 16)
            buildText.setText(buildDate.substring(0, 16));
        else
            buildText.setText(buildDate);

        TextView copyrightText = (TextView)splashLayout.findViewById(R.id.splash_copyright);
        copyrightText.setText(appName);

        splashLayout.setOnTouchListener(new View.OnTouchListener()
            {
            public boolean onTouch(View v, final MotionEvent event)
                {
                // While the help button is visible, releasing a touch hides the splash. Before
                // that, a touch only sets startupDone. The listener always consumes the event.
                if (helpButton.getVisibility() == View.VISIBLE)
                    {
                    // close splash on mouseUp
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        splashLayout.setVisibility(View.GONE);
                    }

                else
                    {
                    // set startupDone on mouseDown
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        startupDone = true;
                    }

                return true;
                }
            }
        );

        // Dimmer
        dimmer = findViewById(R.id.dimmer);
        // INVISIBLE keeps the dimmer's space in the layout while hiding it.
        dimmer.setVisibility(View.INVISIBLE);

        // Menu Overlay
        loadingView = menuOverlay = findViewById(R.id.menu_overlay);
        menuOverlay.setVisibility(View.GONE);

        menuOverlay.setOnTouchListener(new View.OnTouchListener()
            {
            public boolean onTouch(View view, final MotionEvent event)
                {
                // Any touch on the overlay stops loading and is consumed, so nothing under it gets
                // the touch.
                stopLoading();
                return true;
                }
            }
        );

        rootLayout.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
            {
            @Override
            public void onSystemUiVisibilityChange(int visibility)
                {
                }
            }
        );

        // Header Layout
        headerHeightDp = (int)(heightDp / 17.0f);

        // The header height is a seventeenth of the screen height in dp, clamped to 30 to 50. For
        // example 800 dp gives 47, and 400 dp gives 23, which is raised to 30.
        if (headerHeightDp < 30)
            headerHeightDp = 30;

        if (headerHeightDp > 50)
            headerHeightDp = 50;
        // The status text is sized from the header's height (updateStatusBar divides it).
        statusTextSize = headerHeightDp;

        statusBar = headerLayout = (LinearLayout)findViewById(R.id.header_layout);
        statusText = headerText = (TextView)findViewById(R.id.header_text);

        heartRateIcon = iconLeft = (ImageView)findViewById(R.id.header_icon1);
        powerIcon = iconMid = (ImageView)findViewById(R.id.header_icon2);
        pagerLockIndicator = iconRight = (ImageView)findViewById(R.id.header_icon3);

        progressBar = headerProgress = (ProgressBar)findViewById(R.id.header_progress);
        menuButton = (ImageButton)findViewById(R.id.header_menu_button);
        toolbarLayout = footerLayout = (View)findViewById(R.id.button_layout_1).getParent();

        iconRight.setClickable(false);
        headerText.setClickable(true);

        // The height is converted back to pixels for the layout params.
        headerLayout.getLayoutParams().height = dpToPx(headerHeightDp);

        headerText.setOnTouchListener(new View.OnTouchListener()
            {
            @Override
            public boolean onTouch(View view, MotionEvent event)
                {
                // The pressed flag follows the finger and the status bar is redrawn on each touch
                // event. Returning false lets the click and long-click listeners below still run.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    headerPressed = true;

                if (event.getAction() == MotionEvent.ACTION_UP)
                    headerPressed = false;

                updateStatusBar();

                return false; // false is needed for click
                }
            }
        );

        // Header Click
        headerText.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View view)
                {
                // Nothing happens while busy. In edit mode the header opens the configuration help
                // page instead of running action 6.
                if (!busy)
                    {
                    if (editMode)
                        openHelpPage("config_page.html");

                    else
                        runAction(6);
                    }
                }
            }
        );

        // Header Long Press
        headerText.setOnLongClickListener(new View.OnLongClickListener()
            {
            @Override
            public boolean onLongClick(View view)
                {
                // headerPressed is reset here because the long press has already been handled.
                // Returning true stops the click from also firing.
                vibrate(50);
                headerPressed = false;
                updateStatusBar();

                if (!busy)
                    {
                    if (!editMode)
                        runAction(7);
                    }

                return true;
                }
            }
        );

        // Header menu
        menuButton.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(final View v)
                {
                menuHelper.show(1, -1, R.menu.main_menu);
                }
            }
        );

        menuButton.setOnLongClickListener(new View.OnLongClickListener()
            {
            @Override
            public boolean onLongClick(final View view)
                {
                // The long press toggles recording only when verbose is on. Either way it is
                // consumed.
                if (verbose)
                    {
                    vibrate(50);
                    toggleRecording();
                    }
                return true;
                }
            }
        );

        // serviceStarted records whether this onCreate started the service itself.
        serviceStarted = false;

        if (gpsFile != null && gpsFile.exists())
            {
            // start service if not running
            if (!isServiceRunning())
                {
                // A leftover gpsFile means a recording is in progress, so the service is started
                // if needed and the stored recording mode is read back.
                serviceStarted = true;
                startService(new Intent(this, DataService.class));
                }
            recordingMode = settings.getInt("recording_mode", 0);
            }

        // When the service is up, the bar is filled at once and StartupTask is posted after 100
        // ms. The return skips the spinner, InitTask and the launch-intent import.
        if (isServiceRunning() || serviceStarted)
            {
            splashProgress.setProgress(maxProgress);

            // Startup without Animation and Init, goto main layout
            new BackgroundTask()
                {
                public void work()
                    {
                    try
                        {
                        Thread.sleep(100);
                        }
                    catch (InterruptedException ex)
                        {
                        }

                    uiHandler.post(new TaskRunnable(new StartupTask(sTracksActivity.this)));
                    }
                }

                .execute();

            return;
            }

        // initialize UI and start Init Task if service was not started
        else
            {
            // InitTask is posted only when permission is already granted. Otherwise initialisation
            // waits for onRequestPermissionsResult.
            if (permissionStatus == 0)
                {
                new BackgroundTask()
                    {
                    public void work()
                        {
                        uiHandler.post(new TaskRunnable(new InitTask(sTracksActivity.this)));
                        }
                    }

                    .execute();
                }

            // Startup Spinner
            new BackgroundTask()
                {
                public void work()
                    {
                    // The thread waits in 20 ms steps until the rotation has started or startup is
                    // cut short, then adds 400 ms unless startupDone was set.
                    while (!animStarted && !startupDone)
                        {
                        try
                            {
                            Thread.sleep(20);
                            }
                        catch (InterruptedException ex)
                            {
                            }
                        }

                    if (!startupDone)
                        {
                        try
                            {
                            Thread.sleep(400);
                            }
                        catch (InterruptedException ex)
                            {
                            }
                        }

                    // Progress Animation
                    for (int v = 0; v <= maxProgress; v += 20)
                        {
                        // v1 is copied per step so each posted runnable sets its own value.
                        int v1 = v;
                        uiHandler.post(new Runnable()
                            {
                            public void run()
                                {
                                splashProgress.setProgress(v1);
                                }
                            }
                        );

                        // At 20 ms per step of 20 units the loop takes about maxProgress ms, the
                        // same as the rotation's duration. For maxProgress 1000 that is 51 posts
                        // over about one second. Once startupDone is set, each step waits only 1
                        // ms.
                        long delay = startupDone ? 1 : 20;

                        try
                            {
                            Thread.sleep(delay);
                            }
                        catch (InterruptedException ex)
                            {
                            }
                        }

                    // If startup was cut short while the spinner still holds its animation,
                    // AnimationTask is posted to handle it.
                    if (startupDone)
                        {
                        if (spinnerIcon.getAnimation() != null)
                            uiHandler.post(new TaskRunnable(new AnimationTask(sTracksActivity.this)));
                        }
                    }
                }

                .execute();

            // Animation
            float degrees = spinTurns * 360;
            // The icon turns spinTurns full circles around its own centre, starting 500 ms after
            // being set.
            RotateAnimation rotate = new RotateAnimation
                (0, degrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setStartOffset(500);
            rotate.setInterpolator(new LinearInterpolator());
            // The duration in ms equals maxProgress, which keeps the rotation in step with the
            // progress loop above.
            rotate.setDuration(maxProgress);
            rotate.setRepeatCount(0); // < 0: INFINITE
            rotate.setFillAfter(false);

            // Animation Listener
            rotate.setAnimationListener(new Animation.AnimationListener()
                {
                // endCount makes the end handler run once. Any further end callback returns at
                // once.
                int endCount = 0;

                @Override
                public void onAnimationStart(Animation animation)
                    {
                    animStarted = true;
                    }

                @Override
                public void onAnimationEnd(Animation animation)
                    {
                    if (endCount++ > 0)
                        return;

                    startupDone = true;

                    // The end of the spin marks startup done and starts MenuTask through
                    // TimedActionTask.
                    new TimedActionTask(new MenuTask(sTracksActivity.this)).execute();
                    }

                @Override
                public void onAnimationRepeat(Animation animation)
                    {
                    }
                }
            );

            spinnerIcon.setAnimation(rotate);

            // Logs how long onCreate took, measured from startTime.
            trace("onCreate: t = " + (System.currentTimeMillis()-startTime) + " msec");

            // Activity Startup Task
            new BackgroundTask()
                {
                public void work()
                    {
                    // The launch intent's data URI names a file to import. Without one this task
                    // does nothing more.
                    Intent intent = getIntent();
                    String action = intent.getAction();
                    trace("");
                    trace("action = " + action);

                    Uri uri = intent.getData();

                    if (uri == null)
                        return;

                    // The decoded form is used only for the trace and the verbose message.
                    String uriStr = URLDecoder.decode(uri.toString()); // decode %3A
                    trace("data = " + uriStr);
                    if (verbose) showMessage(uriStr);

                    // A file to import ends the splash early, and the 500 ms pause lets startup
                    // continue first.
                    startupDone = true;
                    long startupDelay = 500;

                    try
                        {
                        Thread.sleep(startupDelay);
                        }
                    catch (InterruptedException ex)
                        {
                        }

                    trace("contentToFile");
                    File importFile = null;

                    // content URIs are copied into tmpDir, named after the provider's display
                    // name. Any other scheme is used as a file path directly.
                    if (uri.getScheme().equals("content"))
                        {
                        ContentResolver resolver = getContentResolver();
                        String mimeType = resolver.getType(uri);
                        Cursor cursor = resolver.query(uri, null, null, null, null);
                        // A null cursor gives index -1 for both columns, which leads into the
                        // "cannot open" branch below.
                        int nameIndex = cursor == null ? -1 : cursor.getColumnIndex("_display_name");
                        int sizeIndex = cursor == null ? -1 : cursor.getColumnIndex("_size");

                        // Without a row or a name there is nothing to name the copy by.
                        if (nameIndex < 0 || !cursor.moveToFirst())
                            {
                            if (cursor != null)
                                cursor.close();
                            showMessage("cannot open: " + uri.toString());
                            return;
                            }

                        // The size column is optional: without it the size is traced as -1.
                        String fileName = cursor.getString(nameIndex);
                        long fileSize = sizeIndex < 0 ? -1 : cursor.getLong(sizeIndex);
                        cursor.close();

                        trace("fname = " + fileName);
                        trace("size =  " + fileSize);
                        trace("mime =  " + mimeType);

                        // keep the file inside the import folder
                        importFile = new File(tmpDir, new File(fileName).getName());

                        try
                            {
                            // If copying fails only a message is shown, and importFile keeps its
                            // path for the check below.
                            copyStream(resolver.openInputStream(uri), importFile);
                            }
                        catch (Exception ex)
                            {
                            showMessage("cannot open: " + uri.toString());
                            }
                        }

                    else
                        {
                        // The encoded path is decoded so escapes such as %20 become the plain
                        // characters of the file name.
                        String uriPath = uri.getEncodedPath();
                        trace("encoded path = " + uriPath);
                        String outputStr = Uri.decode(uriPath);
                        trace("decoded path = " + outputStr);
                        importFile = new File(outputStr);
                        }

                    // Only paths ending in lower-case ".fit" or ".gpx" are handed on. "RIDE.GPX"
                    // or any other type is left alone.
                    String filePath = importFile.getPath();

                    // import track file to track list
                    if (filePath.endsWith(".fit") || filePath.endsWith(".gpx"))
                        {
                        trace("Track List Import: " + importFile.getPath());

                        // The track list is given the file to import along with the server host
                        // and port 9667, the track folder, the optional external card path, and
                        // the language, unit and dialog settings.
                        Intent trackListIntent = new Intent(sTracksActivity.this, TrackListActivity.class);
                        trackListIntent.putExtra("extra_server_host", serverHost);
                        trackListIntent.putExtra("extra_server_port", 9667);
                        trackListIntent.putExtra("extra_track_folder", tracksDir.getPath());
                        trackListIntent.putExtra("extra_import_path", importFile.getPath());

                        if (externalSdRoot != null)
                            trackListIntent.putExtra("sd_external_path", externalSdRoot.getPath());

                        trackListIntent.putExtra("extra_language", language);
                        trackListIntent.putExtra("extra_unit_system", unitSystem);
                        trackListIntent.putExtra("extra_dialog_style", dialogStyle);

                        sTracksActivity.this.startActivity(trackListIntent);
                        }
                    }
                }

                .execute();
            }
        }

    /**
     * Tears down in order: the timer, the service connection, the wake lock, the sensor and GNSS
     * listeners, the receivers and the log writer, and finally any pending handler posts.
     */
    @Override
    protected void onDestroy()
        {
        trace("onDestroy");

        // finishedByUser is only traced here.
        if (finishedByUser)
            trace("finished_by_user");

        // kill timer
        if (timer != null)
            timer.cancel();

        // disconnect service
        if (isServiceRunning())
            sendServiceCommand("disconnect", null, null);

        // The isHeld check avoids releasing a lock that onPause has already released.
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();

        // release the light sensor listener and the GNSS status callback of initActivity
        if (orientationListener != null)
            sensorManager.unregisterListener(orientationListener);

        if (gnssStatusCallback != null)
            locationManager.unregisterGnssStatusCallback(gnssStatusCallback);

        if (gpsStatusListener != null)
            locationManager.removeGpsStatusListener(gpsStatusListener);

        // The receivers and the log writer share one try. If unregistering the battery receiver
        // throws, the data receiver and the log writer are not handled, and only the exception is
        // traced.
        try
            {
            trace("unregister battery receiver");
            unregisterReceiver(batteryReceiver);

            trace("unregister data receiver");
            unregisterReceiver(dataReceiver);

            if (logWriter != null)
                {
                logWriter.close();
                logWriter = null;
                }
            }

        catch (Exception ex)
            {
            trace(ex.toString());
            }

        // Removing all callbacks drops work still queued on uiHandler, such as the delayed
        // recreate or a startup task, so it does not run after destroy.
        if (uiHandler != null)
            uiHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
        }

    /**
     * Only traces the change and shows the new multi-window state.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isMultiWindow)
        {
        trace("onMultiWindowModeChanged");
        showMessage("multiWindowMode = " + isMultiWindow);
        }

    /**
     * The new intent is only traced. getIntent() keeps returning the launch intent.
     */
    @Override
    public void onNewIntent(Intent intent)
        {
        trace("onNewIntent");
        super.onNewIntent(intent);
        }

    /**
     * Releasing the wake lock here lets the screen turn off while the activity is not in front.
     */
    @Override
    protected void onPause()
        {
        if (isFinishing())
            trace("onPause (is finishing)");
        else
            trace("onPause ");

        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();

        super.onPause();
        }

    /**
     * The array parameter shadows the permissions field, so the helper is reached as
     * this.permissions. On full grant it sets status 0, sets up the folders again and runs
     * initActivity then initLayout. Otherwise it only traces.
     */
    @Override
    public void onRequestPermissionsResult
        (
        int requestCode,
        String permissions[],
        int[] grantResults
        )
        {
        trace("onRequestPermissionsResult");
        trace("requestCode = " + requestCode);

        String permissionText = "needs permission to access your location.";

        // The message is in German when the language setting is exactly "Deutsch", and English
        // otherwise.
        if (language.equals("Deutsch"))
            permissionText = "ben\u00f6tigt Zugriff auf Ihren Standort.";

        if (this.permissions.handleResult(permissionText, permissions, grantResults))
            {
            // show all-permissions-granted message
            showMessage("All permissions granted.");
            permissionStatus = 0;
            initFolders();
            trace("All permissions granted.");

            // run init tasks
            initActivity();

            initLayout();
            }

        else
            {
            trace("Not all permissions granted.");
            return;
            }
        }

    @Override
    protected void onRestart()
        {
        trace("onRestart");
        super.onRestart();
        }

    /**
     * Takes the wake lock again, clears the loading state and records the resume time.
     */
    @Override
    protected void onResume()
        {
        trace("onResume");

        if (wakeLock != null)
            {
            // The lock is acquired on every resume, paired with the release in onPause.
            wakeLock.acquire();
            stopLoading();
            }

        lastResume = System.currentTimeMillis();

        super.onResume();
        }

    /**
     * Clears the bundle and does not call the superclass, so this activity adds no saved state.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
        {
        trace("onSavedInstanceState");

        savedInstanceState.clear();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
            // From API 19, input events still queued for the content view are cancelled so they
            // are not delivered while the state is being saved.
            View contentView = findViewById(android.R.id.content);

            if (contentView != null)
                contentView.cancelPendingInputEvents();
            }
        }

    @Override
    protected void onStart()
        {
        trace("onStart");
        super.onStart();
        }

    /**
     * Traces the map view's statistics, when the map exists, before stopping.
     */
    @Override
    protected void onStop()
        {
        trace("onStop");

        if (mapView != null)
            {
            trace("");
            trace("MapView Statistics");
            trace(mapView.getStats());
            trace("");
            }

        super.onStop();
        }

    /**
     * Every interaction moves both the interaction time and the resume time forward.
     */
    @Override
    public void onUserInteraction()
        {
        lastInteractionTime = lastResume = System.currentTimeMillis();
        super.onUserInteraction();
        }
    

    /** Startup while the service runs: builds the screen and resumes the recording. */
    static class StartupTask
        {
        /**
         * Only the activity is kept. It is created with the activity on the service startup path
         * and posted through TaskRunnable.
         */
        final sTracksActivity owner;

        StartupTask(sTracksActivity owner) { this.owner = owner; }
        }

    /** Startup after the permission check: initActivity. */
    static class InitTask
        {
        /**
         * Created only when permissionStatus is 0, and posted the same way.
         */
        final sTracksActivity owner;

        InitTask(sTracksActivity owner) { this.owner = owner; }
        }

    /** The end of the splash spinner. */
    static class AnimationTask
        {
        /**
         * Posted when startup was cut short while the spinner still holds its rotation.
         */
        final sTracksActivity owner;

        AnimationTask(sTracksActivity owner) { this.owner = owner; }
        }

    /** The activity whose handler a timed action posts to. */
    static class ActivityOwner
        {
        /**
         * The activity given at construction, stored for subclasses such as MenuTask.
         */
        final sTracksActivity activity;

        ActivityOwner(sTracksActivity activity) { this.activity = activity; }
        }

    /** After the splash: the layout, once initialised. */
    static class MenuTask extends ActivityOwner
        {
        /**
         * The same activity as the inherited activity field, stored a second time under this name.
         */
        final sTracksActivity owner;

        MenuTask(sTracksActivity owner) { super(owner); this.owner = owner; }
        }

    /** Closes a dialog when its background work is done. */
    static class RefreshTask
        {
        /**
         * Both creators in this class pass the BusyDialog from the photo upload, which must be
         * assignable to DialogBuilder for these calls to compile.
         */
        final DialogBuilder holder;

        RefreshTask(DialogBuilder holder) { this.holder = holder; }
        }

    /** The activity whose progress bar a runnable sets. */
    static class ProgressOwner
        {
        /**
         * Holds the activity under the name outer, and nothing else.
         */
        final sTracksActivity outer;

        ProgressOwner(sTracksActivity outer) { this.outer = outer; }
        }
    }
