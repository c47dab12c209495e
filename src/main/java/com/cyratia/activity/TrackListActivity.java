/*
 * Shows the track list screen, with four tabs: the local track folder, a remote server listing, a
 * Strava activity list and a Trash folder. loadTrackList fills trackFiles, trackLabels and
 * trackStatus on the UI thread. TrackListAdapter reads these three lists by position to draw and
 * colour each row, and the status compares local files with the cached server and Strava listings.
 * Network work such as listing, upload, download and Strava status polling runs on BackgroundTask
 * threads, which reach the views only by posting runnables to uiHandler. onCreate must run first:
 * it reads the intent extras and prefs, builds trackDir and its tab folders, the session and the
 * Strava client, and then either starts an upload the caller asked for or loads the lists. Actions
 * that need the caller are handed back through setResult extras before finish.
 */
package com.cyratia.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cyratia.share.activity.FileViewerActivity;
import com.cyratia.share.activity.FileExplorerActivity;
import com.cyratia.stracks.R;
import com.cyratia.stracks.sTracksRoot;
import com.cyratia.widgets.IntegerPicker;

import dialogs.DialogBuilder;
import dialogs.BusyDialog;
import net.HttpClient;
import net.AuthRequest;
import strava.AuthHelper;
import strava.StravaClient;
import tasks.BackgroundTask;
import track.GpxReader;
import track.GpxSink;
import track.ImportTask;
import track.TrackFile;
import track.TrackWriter;
import track.TrackFileWriter;
import util.HtmlUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class TrackListActivity extends FragmentActivity {

    public static final int DEFAULT_ID = 0;

    /**
     * Hidden in onCreate and made visible only when the caller passes extra_upload_mask.
     */
    View                 overlayView;
    /**
     * Folder named Courses beside trackDir. Only its count of .trk files is used, to number the
     * default name offered when a track is loaded as a course.
     */
    File                 coursesDir;
    TextView             headerTitle;
    /**
     * Target folder for Export. The chosen format decides whether name.gpx or name.fit is written
     * here.
     */
    File                 exportDir;
    TextView             helpButton;
    /**
     * Never listed from disk. It marks the Strava tab, because currentDir is compared with it by
     * reference. It is also the parent of the name.strava markers that loadTrackList mixes into
     * the local list to find matches.
     */
    File                 stravaDir;
    TextView             columnHeader;
    /**
     * Real subfolder trackDir/Trash. Moving a file in or restoring it is a rename, and Empty Trash
     * deletes the files in it.
     */
    File                 trashDir;
    TextView             localTab;
    /**
     * Like stravaDir, this marks the sTracks tab by reference and is the parent of the
     * name.stracks markers; nothing is read from it on disk.
     */
    File                 serverDir;
    TextView             sTracksTab;
    /**
     * Scratch folder for import output (fit_import.trk), for the files built for a Strava upload,
     * and for remote tracks fetched only to show their details.
     */
    File                 tmpDir;
    TextView             stravaTab;
    File                 logDir;
    TextView             trashTab;
    /**
     * Null unless the caller passes sd_external_path; when set, it is handed on to the file
     * picker.
     */
    File                 sdExternalDir;
    TextView             syncButton;
    /**
     * Raw path from extra_file_path. It is kept for the log even when it names no file.
     */
    String               uploadPath;
    TextView             filterButton;
    TextView             importButton;
    /**
     * Case-insensitive name order, used in courses mode. nameDescComparator is its reverse, which
     * lists date-named tracks newest first.
     */
    Comparator<File>     nameAscComparator;
    /**
     * Set only when extra_file_path names an existing file. onCreate then runs the upload chosen
     * by uploadMask instead of the first list refresh.
     */
    File                 uploadFile;
    Comparator<File>     nameDescComparator;
    /**
     * With uploadFile set: 1 uploads it to the server and closes the screen, 2 uploads it to
     * Strava as FIT and closes, 3 uploads it to the server and then starts the Strava FIT upload.
     */
    int                  uploadMask;
    /**
     * Connection used for every server call. Each operation installs its own progress listener
     * with setListener just before using it, so callbacks go to the most recent one.
     */
    AuthRequest          session;
    String               serverHost;
    int                  serverPort;
    /**
     * Track named by the caller or just imported. loadTrackList gives its row status 4 and clears
     * this field once a pass that ends with the summary completes.
     */
    File                 selectedTrack;
    String               password;

    /**
     * Rows of the visible list. trackLabels and trackStatus are indexed in step with it. The
     * adapter holds this same list object, so it must be changed in place and never replaced.
     */
    ArrayList<File>   trackFiles;
    ArrayList<String> trackLabels;
    /**
     * Cache of the server listing, filled by loadServerTracks. serverLabels holds the display line
     * for each entry at the same index.
     */
    ArrayList<File>   serverFiles;
    ArrayList<String> serverLabels;
    /**
     * Cache of the Strava activity list, filled by refreshStravaList, with the full activity line
     * at the same index in stravaLabels; findStravaId reads ids out of those lines.
     */
    ArrayList<File>   stravaFiles;
    ArrayList<String> stravaLabels;

    /**
     * Per-row code. The adapter uses it for the row colour and syncAll uses it to decide what
     * still needs syncing. In the local tab: 0 is plain, +1 when a server copy sits next to it, +2
     * when a Strava copy does (so 3 means both), and 4 is the selected track. In the remote tabs,
     * 1 means a local copy exists. 5 is the fill value before a row is matched, and every trash
     * row is 1.
     */
    int[] trackStatus;

    TrackListAdapter listAdapter;
    AuthHelper       authHelper;

    SharedPreferences    prefs;
    Context              appContext;
    ListView             trackList;
    /**
     * Created in onCreate on the main thread. Every view change from a worker thread or the timer
     * goes through a post to it.
     */
    Handler              uiHandler;
    /**
     * Created only when a recording is active; onDestroy cancels it.
     */
    Timer                refreshTimer;
    /**
     * Stays null when the log file cannot be opened; logDebug then writes to logcat only.
     */
    BufferedWriter       logWriter;
    Display              display;
    Drawable             uploadIcon;
    /**
     * Display size in pixels at creation. The longer side picks the column header spacing, and the
     * side along the current orientation picks the row text size.
     */
    int                  screenWidth;
    Drawable             downloadIcon;
    int                  screenHeight;
    /**
     * The open tab. It is compared with ==, so it must always hold one of the four folder objects
     * built in onCreate, never an equal copy.
     */
    File                 currentDir;
    ProgressBar          loadingBar;
    /**
     * Parent of trackDir. The courses, export, tmp and log folders sit inside it beside trackDir,
     * and the file picker starts here when no import folder is saved.
     */
    File                 defaultImportDir;
    /**
     * Progress dialog shared by the server upload, the Strava upload and the export steps.
     * downloadTracks puts a new instance here, and later uploads then reuse that one.
     */
    BusyDialog         progressDialog;
    File                 trackDir;

    /**
     * Each entry's position is the item_ndx that onItemAction switches on: 0 Upload, 1 Load as
     * Course, 2 Load & Continue, 3 Details, 4 Edit, 5 Export, 6 Delete. Developer mode appends
     * Playback (7) and Open File (8). The German array must keep the same order.
     */
    String[] fileMenuItems = {
            "Upload", "Load as Course", "Load & Continue", "Details", "Edit", "Export", "Delete"};
    String[] fileMenuItemsDe = {
            "Hochladen", "Als Route laden", "Laden & Fortsetzen", "Details", "Bearbeiten",
            "Exportieren", "L\u00f6schen"};
    /**
     * In courses mode onItemAction adds 10 to these positions: Load Course is case 10, Details 11,
     * Edit 12, Export 13, Delete 14, and the developer Open File entry 15.
     */
    String[] courseMenuItems = {
            "Load Course", "Details", "Edit", "Export", "Delete"};
    String[] courseMenuItemsDe = {
            "Route laden", "Details", "Bearbeiten", "Exportieren", "L\u00f6schen"};
    /**
     * Shown for the Trash folder entry itself: position 0 restores every file and position 1
     * empties the trash.
     */
    String[] trashMenuItems = {"Restore All", "Empty Trash"};
    String[] trashMenuItemsDe = {"Alle wiederherstellen", "Papierkorb leeren"};
    /**
     * For a file inside the trash: 0 shows details, 1 restores it into trackDir, 2 deletes it
     * permanently.
     */
    String[] trashFileMenuItems = {"Details", "Restore Track", "Delete Permanently"};
    String[] trashFileMenuItemsDe = {"Details", "Wiederherstellen", "Permanent l\u00f6schen"};
    /**
     * For remote entries, with the same positions for both providers: 0 details, 1 download, 2
     * delete.
     */
    String[] serverMenuItems = {"Details", "Download", "Delete"};
    String[] serverMenuItemsDe = {"Details", "Herunterladen", "L\u00f6schen"};
    String[] stravaMenuItems = {"Details", "Download", "Delete"};
    String[] stravaMenuItemsDe = {"Details", "Herunterladen", "L\u00f6schen"};

    /**
     * English defaults. onCreate swaps most of them for German text when the language is Deutsch,
     * so they should only be read after onCreate.
     */
    String sync_label = "Sync";
    String filter_label = "Filter";
    String import_label = "Import";
    String import_course_label = "Import Course";
    String import_track_label = "Import Track";
    String course_label = "Course";
    String courses_label = "Courses";
    String web_label = "Webseite";
    String refresh_label = "Refresh";
    String restore_label = "Restore";
    String delete_label = "Delete";
    String delete_track_title = "Delete Track";
    String if_label = "  if";
    String smaller_than_label = " smaller than";
    String shorter_than_label = " shorter than";
    String older_than_label = " older than";
    String remove_all_label = " remove all";
    String ok_label = "OK";
    String cancel_label = "Cancel";
    String continue_label = "Continue";
    String edit_label = "Edit";
    String download_label = "Download";
    String upload_label = "Upload";
    String uploaded_label = "uploaded";
    String filter_tracks_title = "Filter Tracks";
    String move_to_trash_label = "Move to Trash";
    String move_all_to_trash_msg = "Move all tracks to Trash";
    String delete_permanently_label = "Delete permanently";
    String delete_all_permanently_msg = "Delete all tracks permanently";
    String empty_trash_label = "Empty Trash";
    String restore_all_msg = "Restore all tracks.";
    String nothing_to_do_msg = "Nothing to do.";
    String ascent_label = "Ascent";
    String description_label = "Description";
    String distance_label = "Distance";
    String load_and_continue_label = "load track & continue";
    String load_course_label = "Load Course";
    String load_course_as_label = "load Course as";
    String login_required_msg = "Login required";
    String login_now_label = "Login now";
    String loading_data_msg = "Loading data ... ";
    String active_recording_msg = "Active Recording";
    String full_version_only_msg = "only available in sTracks full version.";

    /**
     * The system font scale. Sizes set in sp are divided by it to cancel the scaling. For example,
     * 18 sp at scale 1.3 is set as about 13.85 sp and draws the same size as 18 sp at scale 1.0.
     */
    float fontScale = 1.0F;

    /**
     * Passed to the session as its request timeout, in milliseconds.
     */
    int requestTimeoutMs = 10000;

    /**
     * Passed to the session in its constructor.
     */
    float appVersion = 0.0F;

    String stracksUser = "";

    /**
     * Strava credentials are loaded from prefs in onCreate and replaced by onTokenRefresh.
     * stravaExpiresAt is in seconds, as the refresh message multiplies it by 1000 for display. In
     * courses mode all of them are blanked, which hides the Strava tab.
     */
    String  stravaUser = "";
    String  stravaAccessToken = "";
    String  stravaRefreshToken = "";
    long    stravaExpiresAt = 0L;

    /**
     * File name of the recording in progress, or empty. Its row gets no menu, a fixed colour and a
     * size label rewritten every second by the timer.
     */
    String currentTrackName = "";

    String language = "English";
    /**
     * 0 shows km and m in the row labels; any other value shows miles and feet.
     */
    int unitSystem = 0;

    /**
     * From the caller. It becomes DialogBuilder.defaultStyle and picks the text colours of the
     * item menu.
     */
    int dialogStyle = 2;
    boolean showHelp = true;
    boolean coursesMode = false;

    /**
     * Packed ARGB colours for tab backgrounds and texts; the selected tab is painted black
     * instead.
     */
    int tabBgColor = -10461088;
    int localTabTextColor = -7798872;
    int sTracksTabTextColor = -6246145;
    int stravaTabTextColor = -20352;
    int trashTabTextColor = -2039584;
    int disabledTabTextColor = -7303024;

    /**
     * Row colours that the adapter picks from trackStatus and the open tab.
     */
    int localPlainColor = -1118482;
    int serverPlainColor = -1118482;
    int stravaPlainColor = -1118482;
    int trashItemColor = -1118482;

    int localSyncColor = -6246145;
    int stravaMatchColor = -20352;
    int stravaDoneColor = -89;
    int serverSyncColor = -7798872;
    int stravaSyncColor = -7798872;
    int currentTrackColor = -4161296;
    int selectedColor = -4161296;

    String uploadName = "";
    String uploadDescription = "";

    boolean developerMode = false;

    // From the caller: the server's web site.
    String webUrl;

    /**
     * The caller's file to import at start. importFile is set only if that path is an existing
     * file, and onCreate then starts the FIT or GPX import.
     */
    String importPath = null;
    File importFile = null;

    /**
     * Recently used values of each label field, joined with '@', most recent first. They are
     * stored in prefs under track_labels1 to track_labels3 and offered by showLabelPicker.
     */
    String trackLabels1 = "";
    String trackLabels2 = "";
    String trackLabels3 = "";

    /**
     * False while loadTrackList's background pass runs. The touch listener ignores every tab and
     * button meanwhile, so the lists are not rebuilt under that pass.
     */
    boolean listReady = true;
    int uploadProgress = 0;

    /**
     * Screen density rounded to a whole factor and used to scale padding. For example, 420 dpi
     * gives 420/160 + 0.5 = 3.125, so 3.
     */
    int density = 1;

    /**
     * Sums parsed from the row labels in loadTrackList and shown by updateSummary; both are reset
     * at the start of every load.
     */
    double totalDistance = 0.0;
    double totalAscent = 0.0;

    /**
     * Strava API wrapper. Its messages and token updates are posted to uiHandler or stored, so the
     * client may call them from any thread.
     */
    StravaClient stravaClient = new StravaClient() {
        @Override
        public void onMessage(String msg) {
            TrackListActivity.postStravaMessage(TrackListActivity.this, msg);
        }

        @Override
        public void onTokenRefresh(String access_token, String refresh_token, long expires_at, boolean changed) {
            // The refreshed tokens replace the fields and are written to prefs at once, so the
            // next start of this screen begins with the new tokens.
            stravaAccessToken = access_token;
            stravaRefreshToken = refresh_token;
            stravaExpiresAt = expires_at;
            // expires_at is in seconds and the formatter wants milliseconds, hence the factor
            // 1000.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
            String msg = "Strava Token Refresh\n" + format.format(expires_at * 1000L);
            uiHandler.post(new StravaMessageRunnable(TrackListActivity.this, msg));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("strava_access_token", stravaAccessToken);
            editor.putString("strava_refresh_token", stravaRefreshToken);
            editor.putLong("strava_expires_at", stravaExpiresAt);
            // commit writes synchronously, so the tokens are stored before this callback returns.
            editor.commit();
        }
    };

    /**
     * Picks one of the three '@'-joined histories by mode (1 to 3; any other mode gives an empty
     * history) and lists its entries. An empty history splits into a single empty item.
     * LabelSelectListener receives the target EditText and the list, and LabelDismissListener
     * receives the list and mode when the dialog closes.
     */
    static void showLabelPicker(TrackListActivity activity, String title, EditText label, int mode) {
        String all_labels;
        switch (mode) {
            case 1:
                all_labels = activity.trackLabels1;
                break;
            case 2:
                all_labels = activity.trackLabels2;
                break;
            case 3:
                all_labels = activity.trackLabels3;
                break;
            default:
                all_labels = "";
        }
        String[] labels = all_labels.split("@");
        DialogBuilder dialog = new DialogBuilder(activity, title);
        dialog.setTitle(title);
        dialog.setItems(labels, new LabelSelectListener(activity, label, labels, dialog));
        dialog.setOnDismissListener(new LabelDismissListener(activity, dialog, labels, mode));
        dialog.show();
    }

    /**
     * Static form of showLoading for use inside anonymous background tasks. The view change is
     * posted, so any thread may call it.
     */
    static void setLoading(TrackListActivity activity, boolean loading) {
        activity.uiHandler.post(new LoadingRunnable(activity, loading));
    }

    /**
     * Converts a FIT file into track_file on the calling thread. Because the file is read twice,
     * this is called from a worker. The first pass only counts bytes to set the progress maximum
     * in KiB. FitImportTask then does the conversion and receives that same maximum.
     */
    static void importFit(TrackListActivity activity, File file, File track_file, ProgressBar progress) {
        activity.logDebug("import_fit: file = " + file.getName());

        // determine input file size
        long filesize = 0L;
        // A read error here leaves filesize at 0, which gives a progress maximum of 0 but still
        // runs the import.
        try {
            FileInputStream fis = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            long bytes = 0L;
            while (true) {
                int len = fis.read(buffer);
                if (len == -1)
                    break;
                bytes += len;
            }
            fis.close();
            filesize = bytes;
        } catch (IOException ignored) { }

        // Whole KiB, e.g. 250,000 bytes gives 244.
        int total_size = (int) (filesize / 1024L);
        progress.setMax(total_size);
        progress.setProgress(0);

        ImportTask task = new FitImportTask(activity, file.getPath(), track_file, progress, total_size);
        task.run();

        // A non-null error text means the conversion failed and is shown in a dialog; only a
        // successful track_file is summarized.
        String alert = task.error();
        if (alert != null)
            activity.showErrorDialog("FIT Error", alert);
        else
            new TrackFile(track_file).summarize();
    }

    /**
     * Converts GPX to a track file in two passes on the calling thread. The first pass reads the
     * whole track only to learn the start time and point count, which set the file header and the
     * progress maximum. GpxConvertTask then reads the GPX again and writes each point through
     * gpx_sink.
     */
    static void importGpx(TrackListActivity activity, File gpx_file, File track_file, ProgressBar progress) {
        activity.logDebug("import_gpx: file = " + gpx_file.getName());

        GpxReader gpx_reader = new GpxReader(gpx_file);
        gpx_reader.readTrack();
        String start_time = gpx_reader.getStartTime();
        int track_size = gpx_reader.getPointCount();
        progress.setMax(track_size);
        progress.setProgress(0);

        TrackFileWriter gpx_sink = new TrackFileWriter(track_file);
        // The header records the GPX start time and the device model from Build.MODEL.
        gpx_sink.writeHeader(start_time, Build.MODEL, null);

        new GpxConvertTask(activity, gpx_file, progress, gpx_sink, track_size).readTrack();

        // When close() returns 0, the output file is deleted instead of being left for the next
        // step; any other value leads to a summary of the new file.
        if (gpx_sink.close() == 0)
            track_file.delete();
        else
            new LoggingTrackFile(activity, track_file).summarize();
    }

    /**
     * The dialog is built on the calling thread but shown through uiHandler, so background tasks
     * call it too. Nothing is shown while the activity is finishing, so no dialog is attached to a
     * closing window.
     */
    final void showErrorDialog(String title, String msg) {
        final DialogBuilder dialog = new DialogBuilder(this, title);
        dialog.setMessage(msg);
        dialog.setPositiveButton(ok_label, null);
        if (!isFinishing())
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
    }

    /**
     * Locale.US keeps '.' as the decimal point on every device. loadTrackList and editTrack depend
     * on this when they parse these strings back with Float.parseFloat.
     */
    final String formatLocale(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    /**
     * Each call goes to logcat and, when the file is open, to the log file as one line; an empty
     * message writes just a line break. The writer is flushed every time, so the file holds
     * everything written so far even if the process ends, and write errors are ignored.
     */
    final void logDebug(String msg) {
        Log.v("sTracks", msg);
        if (this.logWriter == null)
            return;
        try {
            if (msg.length() > 0)
                this.logWriter.write(msg);
            this.logWriter.newLine();
            this.logWriter.flush();
        }
        catch (IOException ignored) { }
    }

    /**
     * Opens the file in the viewer screen, passing its path and an update_interval of 0.
     */
    private void openFileViewer(File file) {
        Bundle bundle = new Bundle();
        bundle.putString("file_name", file.getPath());
        bundle.putInt("update_interval", 0);
        Intent intent = new Intent(this, FileViewerActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Builds the header line from the row count of the open tab and the totals collected by
     * loadTrackList. In courses mode it is the count plus Course or Courses. Otherwise it is e.g.
     * 1 Track when there are no totals, or 12 Tracks followed by right-aligned km and ↑m totals.
     */
    private void updateSummary() {
        int item_count;
        // Trash rows are also held in trackFiles, so both local folders count that list.
        if (this.currentDir == this.trackDir)
            item_count = this.trackFiles.size();
        else if (this.currentDir == this.trashDir)
            item_count = this.trackFiles.size();
        else if (this.currentDir == this.serverDir)
            item_count = this.serverFiles.size();
        else if (this.currentDir == this.stravaDir)
            item_count = this.stravaFiles.size();
        else
            item_count = 0;

        String label;
        if (this.coursesMode) {
            if (item_count == 1)
                label = formatLocale("%d  ", item_count) + this.course_label;
            else
                label = formatLocale("%d  ", item_count) + this.courses_label;
        } else {
            // Singular or plural only matters without totals; with totals the word stays Tracks
            // even for one row.
            if (this.totalDistance == 0.0 && this.totalAscent == 0.0) {
                label = formatLocale("%d Track", item_count);
                if (item_count != 1)
                    label += "s";
            }
            else
                label = formatLocale("%d Tracks", item_count);
            if (this.totalDistance > 0.0)
                label += formatLocale("  %6.0f km", this.totalDistance);
            if (this.totalAscent > 0.0)
                label += formatLocale("  %7.0f \u2191m", this.totalAscent);
        }
        // Only the tabs whose rows carry a status are checked against trackStatus.
        if (this.currentDir == trackDir || this.currentDir == serverDir || this.currentDir == stravaDir) {
            if (this.trackFiles.size() != this.trackStatus.length) {
                logDebug("file_list: size  = " + this.trackFiles.size());
                logDebug("track_status: sz = " + this.trackStatus.length);
            }
            for (int i = 0; i < this.trackFiles.size(); i++) {
                boolean in_range = i < this.trackStatus.length;
                if (!in_range)
                    logDebug("Assertion failed: i < track_status.length");
                // deliberately fails (division by zero) if the assertion does not hold
                int check = 1 / (in_range ? 1 : 0);
            }
        }

        setHeaderText(label);
    }

    /**
     * Switches the open tab. currentDir is set before the login checks, and a failed check returns
     * before the tab highlight, the buttons or the list change. The view update is posted to the
     * UI thread.
     */
    private void selectFolder(final File folder, boolean reload) {
        currentDir = folder;
        if (folder == serverDir && !checkSTracksLogin(true))
            return;
        if (currentDir == stravaDir && !checkStravaLogin(true))
            return;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // All four tabs are reset first, so only the chosen one ends up black.
                localTab.setBackgroundColor(tabBgColor);
                sTracksTab.setBackgroundColor(tabBgColor);
                stravaTab.setBackgroundColor(tabBgColor);
                trashTab.setBackgroundColor(tabBgColor);
                if (folder == trackDir) {
                    localTab.setBackgroundColor(Color.BLACK);
                    syncButton.setText(sync_label);
                    filterButton.setText(filter_label);
                    importButton.setText("Import");
                    syncButton.setVisibility(View.VISIBLE);
                    filterButton.setVisibility(View.VISIBLE);
                    importButton.setVisibility(View.VISIBLE);
                }
                // In the remote tabs the middle button opens the web page and the right one
                // refetches the listing.
                if (folder == serverDir) {
                    sTracksTab.setBackgroundColor(Color.BLACK);
                    syncButton.setText(sync_label);
                    filterButton.setText(web_label);
                    importButton.setText(refresh_label);
                    syncButton.setVisibility(View.VISIBLE);
                    filterButton.setVisibility(View.VISIBLE);
                    importButton.setVisibility(View.VISIBLE);
                }
                if (folder == stravaDir) {
                    stravaTab.setBackgroundColor(Color.BLACK);
                    syncButton.setText(sync_label);
                    filterButton.setText(web_label);
                    importButton.setText(refresh_label);
                    syncButton.setVisibility(View.VISIBLE);
                    filterButton.setVisibility(View.VISIBLE);
                    importButton.setVisibility(View.VISIBLE);
                }
                // The trash has no sync or filter; its right button empties it.
                if (folder == trashDir) {
                    trashTab.setBackgroundColor(Color.BLACK);
                    syncButton.setVisibility(View.GONE);
                    filterButton.setVisibility(View.GONE);
                    importButton.setVisibility(View.VISIBLE);
                    importButton.setText(empty_trash_label);
                }
            }
        });
        // With reload false the caller starts the first load itself, as onCreate does.
        if (reload)
            reloadList(0, false);
    }

    /**
     * The ↑ of the ascent total is drawn 1.4 times larger. The text is set through uiHandler, so
     * transfer callbacks on worker threads can call this.
     */
    private void setHeaderText(String text) {
        final SpannableString s = new SpannableString(text);
        int i = text.indexOf("\u2191");
        if (i != -1)
            s.setSpan(new RelativeSizeSpan(1.4F), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                headerTitle.setText(s);
            }
        });
    }

    private void showLoading(boolean loading) {
        uiHandler.post(new LoadingRunnable(this, loading));
    }

    /**
     * Returns the text after "id=" in the first Strava line that begins with track_name, up to the
     * end of the line; e.g. a line ending in id=12345 gives 12345. The search stops at the first
     * match even when that line has no "id=". A null result has already been reported in an error
     * dialog.
     */
    private String findStravaId(String track_name) {
        String id = null;
        for (int i = 0; i < this.stravaLabels.size(); i++) {
            String label = this.stravaLabels.get(i);
            if (!label.startsWith(track_name))
                continue;
            // the first matching label decides
            int j = label.indexOf("id=");
            if (j != -1)
                id = label.substring(j + 3);
            break;
        }
        if (id == null)
            showErrorDialog(track_name, "Cannot find Strava-Id.");
        return id;
    }

    /**
     * Converts dp to pixels with the exact dpi factor, rounded to nearest. For example, 10 dp at
     * 420 dpi is 26.25, so 26. Unlike density, this keeps the fractional factor.
     */
    private int dpToPx(float dp) {
        double pixels = appContext.getResources().getDisplayMetrics().densityDpi / 160.0F * dp;
        return (int) (pixels + 0.5);
    }

    static void postStravaMessage(TrackListActivity activity, String msg) {
        activity.uiHandler.post(new StravaMessageRunnable(activity, msg));
    }

    /**
     * Rebuilds the Strava cache on the calling thread. The login check is silent, so a background
     * refresh shows no dialog. Each activity line becomes a name of at most 16 characters with ':'
     * and ' ' replaced by '-', the same form as local track names, so sameTrackName can pair them.
     * The full line is kept as the label.
     */
    static void refreshStravaList(TrackListActivity activity) {
        if (!activity.checkStravaLogin(false))
            return;
        activity.stravaFiles.clear();
        activity.stravaLabels.clear();
        activity.setHeaderText("www.strava.com");
        ArrayList<String> activities = activity.stravaClient.listActivities();
        for (int i = 0; i < activities.size(); i++) {
            String label = activities.get(i);
            String track_name = label;
            if (track_name.length() > 16)
                track_name = track_name.substring(0, 16);
            track_name = track_name.replaceAll(":", "-").replaceAll(" ", "-");
            activity.stravaFiles.add(new File(activity.trackDir, track_name));
            activity.stravaLabels.add(label);
        }
    }

    /**
     * Looks up the activity id in the cached list and starts StravaDeleteTask with it. When no id
     * is found, the error dialog from findStravaId is the only result.
     */
    static void deleteStravaActivity(TrackListActivity activity, String track_name) {
        if (!activity.checkStravaLogin(true))
            return;
        activity.showLoading(true);
        String strava_id = activity.findStravaId(track_name);
        if (strava_id != null)
            new StravaDeleteTask(activity, strava_id).start();
    }

    /**
     * Posts the dismissal, so background tasks can call this.
     */
    static void dismissDialog(TrackListActivity activity, DialogBuilder dialog) {
        activity.uiHandler.post(new DismissDialogTask(activity, dialog));
    }

    /**
     * Writes the track as FIT on the calling thread. Points are counted first so
     * ExportProgressTask can size the dialog. FitExportTask then streams the points into the
     * writer under a track named after the file without .trk. ExportDoneTask gets the count and
     * title once the writer is closed. dialog may be null for an export without progress.
     */
    static void exportFit(TrackListActivity activity, File track_in, File fit_out, BusyDialog dialog, String title) {
        activity.logDebug("export_fit: " + track_in.getName().replace(".trk", ""));

        ArrayList<File> track_files = new ArrayList<>();
        track_files.add(track_in);

        activity.logDebug("export_fit: tracks = " + track_files.size());

        int points = 0;
        for (int i = 0; i < track_files.size(); i++)
            points += new TrackFile(track_files.get(i)).countPoints();

        TrackWriter track_writer = new TrackWriter(fit_out);
        // Reset before the export so the progress count starts from zero.
        activity.uploadProgress = 0;

        if (dialog != null)
            activity.uiHandler.post(new ExportProgressTask(activity, dialog, points));

        for (int i = 0; i < track_files.size(); i++) {
            File track = track_files.get(i);
            track_writer.startTrack(track.getName().replace(".trk", ""));
            new FitExportTask(activity, track, track_writer, dialog).read();
        }
        // The writer is closed before the file is used, e.g. by the Strava upload that follows in
        // uploadToStravaAsync.
        track_writer.close();

        if (dialog != null)
            activity.uiHandler.post(new ExportDoneTask(activity, dialog, points, title));
    }

    /**
     * Builds the text of one local row. With details false it is the name plus the file size; with
     * details true the track description supplies distance, time and ascent. The active recording
     * always gets the size form. loadTrackList splits this text on whitespace and reads fields 2
     * and 6 as distance and ascent, so the field order must stay as built here.
     */
    private String buildTrackLabel(File file, boolean details) {
        String track_name = file.getName();
        if (track_name.equals(this.currentTrackName))
            details = false;
        String desc = track_name;
        // Course names are cut or padded to 16 characters so the following columns line up.
        if (this.coursesMode) {
            String course_name = track_name.replace(".trk", "");
            if (course_name.length() > 16)
                course_name = course_name.substring(0, 16);
            desc = formatLocale("%-16s", course_name);
        }
        else if (desc.length() > 16) {
            char ca[] = desc.toCharArray();
            ca[10] = ' ';
            ca[16] = ':';
            ca[13] = ':';
            desc = new String(ca, 0, 16);
        }
        // Remote marker entries are not files on disk, so they show the name alone.
        if (!file.isFile())
            return desc;

        if (!details) {
            // Size in KiB, with one decimal from 100 on and two below. For example, 5,120 bytes
            // gives "  5.00 kb" and 204,800 gives " 200.0 kb".
            float size = file.length() / 1024.0F;
            if (size >= 100.0F)
                return desc + formatLocale(" %5.1f kb", size);
            return desc + formatLocale(" %5.2f kb", size);
        }

        // Read errors are only logged; values that cannot be read stay 0 below.
        TrackFile track_in = new TrackFile(file) {
            @Override
            public void onError(String reason, String errmsg) {
                logDebug(errmsg);
            }
        };

        String path = track_in.getSource();
        if (path != null)
            path.replaceAll("@", "/");

        double dist = 0.0;
        double ascent = 0.0;
        int total_time = 0;

        // The description is a ';'-separated list of key=value pairs. Commas become points so that
        // "12,5" parses. Only dist (metres), ascent and time (seconds) feed this label; a value
        // that fails to parse is logged and left at 0.
        String track_desc = track_in.getDescription();
        if (track_desc != null) {
            String[] parts = track_desc.split(";");
            for (int j = 0; j < parts.length; j++) {
                String part = parts[j].trim().replace(",", ".");
                try {
                    if (part.startsWith("start="))
                        Long.parseLong(part.substring(6));
                    if (part.startsWith("end="))
                        Long.parseLong(part.substring(4));
                    if (part.startsWith("dist="))
                        dist = Float.parseFloat(part.substring(5));
                    if (part.startsWith("ascent="))
                        ascent = Float.parseFloat(part.substring(7));
                    if (part.startsWith("time="))
                        total_time = Integer.parseInt(part.substring(5));
                    if (part.startsWith("breaks="))
                        Integer.parseInt(part.substring(7));
                    if (part.startsWith("maxspeed="))
                        Float.parseFloat(part.substring(9));
                    if (part.startsWith("avghrate="))
                        Float.parseFloat(part.substring(9));
                    if (part.startsWith("maxhrate="))
                        Float.parseFloat(part.substring(9));
                    if (part.startsWith("avgpower="))
                        Float.parseFloat(part.substring(9));
                    if (part.startsWith("maxpower="))
                        Float.parseFloat(part.substring(9));
                    if (part.startsWith("points="))
                        Integer.parseInt(part.substring(7));
                    if (part.startsWith("laps="))
                        Integer.parseInt(part.substring(5));
                }
                catch (NumberFormatException e) {
                    logDebug(e.toString());
                }
            }
        }

        // Minutes are rounded to the nearest minute. For example, 5,430 s gives 1 h with 1,830 s
        // left, which is 30 min 30 s and shows as "1:31 h"; 3,590 s rounds up to "1:00 h".
        int hours = total_time / 3600;
        int rest = total_time - hours * 3600;
        int minutes = rest / 60;
        if (rest - minutes * 60 >= 30)
            minutes++;
        if (minutes == 60) {
            hours++;
            minutes = 0;
        }

        // Metric shows km and m. Otherwise the distance is converted to miles and the ascent to
        // feet, e.g. 42,195 m gives 26.2 mi and 500 m gives 1640 ft.
        if (this.unitSystem == 0) {
            desc += formatLocale(" %5.1f km", dist / 1000.0);
            desc += formatLocale(" %2d:%02d h", hours, minutes);
            desc += formatLocale("  %4.0f m", ascent);
        } else {
            desc += formatLocale(" %5.1f mi", dist * 0.621371192 / 1000.0);
            desc += formatLocale(" %2d:%02d h", hours, minutes);
            desc += formatLocale("  %4.0f ft", ascent * 3.280839895);
        }
        return desc;
    }

    /**
     * Writes the track as GPX on the calling thread. The point count sizes the progress dialog,
     * the sink gets a header named after the file without .trk and one lap, and GpxExportTask
     * copies the points. As with exportFit, dialog may be null.
     */
    static void exportGpx(TrackListActivity activity, File track_file, File gpx_file, BusyDialog dialog, String title) {
        activity.logDebug("export_gpx: " + track_file.getName());

        String trk_name = track_file.getName().replace(".trk", "");
        int points = new LoggingTrackFile(activity, track_file).countPoints();
        if (dialog != null)
            activity.uiHandler.post(new ExportProgressTask(activity, dialog, points));

        GpxSink gpx_sink = new GpxSink(gpx_file);
        gpx_sink.writeHeader(trk_name);
        gpx_sink.addLap();

        new GpxExportTask(activity, track_file, dialog, gpx_sink, points).read();

        if (dialog != null)
            activity.uiHandler.post(new ExportDoneTask(activity, dialog, points, title));
    }

    /**
     * Name shown in dialogs. Courses show the file name without .trk. A track name must start with
     * a 16-character stamp YYYY-MM-DD-hh-mm, which is shown as YYYY-MM-DD hh:mm; any other name,
     * including one shorter than 16 characters, gives an empty string.
     */
    private String trackDisplayName(File file) {
        String track_name = file.getName();
        if (this.coursesMode)
            return track_name.replace(".trk", "");
        if (track_name.length() < 16)
            return "";
        String name = track_name.substring(0, 16);
        if (!name.matches("\\d\\d\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d"))
            return "";
        char ca[] = name.toCharArray();
        ca[10] = ' ';
        ca[13] = ':';
        return new String(ca, 0, 16);
    }

    /**
     * Uploads a prepared gpx or fit file and returns the upload id. It returns "0" when the format
     * is neither, no Strava login exists, the request fails or the response carries an error. The
     * response JSON is scanned by hand: each key's value runs to the next comma, with quotes
     * removed.
     */
    static String uploadToStrava(TrackListActivity activity, File file, String format, String name, String description) {
        String strava_id = "0";
        if (!format.equals("gpx") && !format.equals("fit")) {
            activity.showErrorDialog("Strava Upload", "Unsupported Format: " + format);
        }
        else if (activity.checkStravaLogin(true)) {
            activity.stravaClient.upload(name, file, format, "ride", description);
            String result = activity.stravaClient.getResponse();
            if (result == null) {
                activity.showErrorDialog("Strava Error", activity.stravaClient.getError());
            }
            else {
                String upload_id = "0";
                String error = "";

                int i = result.indexOf("\"id\":");
                if (i != -1) {
                    i += 5;
                    upload_id = result.substring(i, result.indexOf(",", i)).replace("\"", "").trim();
                }
                i = result.indexOf("\"error\":");
                if (i != -1) {
                    i += 8;
                    error = result.substring(i, result.indexOf(",", i)).replace("\"", "").trim();
                }
                i = result.indexOf("\"status\":");
                if (i != -1) {
                    i += 9;
                    String upload_status = result.substring(i, result.indexOf(",", i)).replace("\"", "");
                }

                // Success is recognised by an error value that reads null after the scan. A
                // missing error key leaves error empty, which also counts as a failure and shows
                // the raw response.
                if (!error.equals("null"))
                    activity.showErrorDialog(name, result);
                else
                    strava_id = upload_id;
            }
        }
        return strava_id;
    }

    /**
     * Fetches one Strava activity into track_file on the calling thread. It needs a Strava login
     * and the full edition, and it refuses entries whose line contains manual=true. The download
     * counts as done when the client's error text is empty afterwards.
     */
    static boolean downloadStrava(TrackListActivity activity, String track_name, File track_file) {
        if (activity.checkStravaLogin(true) && activity.checkFullVersion("Download")) {
            String strava_id = activity.findStravaId(track_name);
            if (strava_id != null) {
                String label = null;
                for (int i = 0; i < activity.stravaLabels.size(); i++) {
                    label = activity.stravaLabels.get(i);
                    if (label.startsWith(track_name))
                        break;
                }
                if (label != null && label.indexOf("manual=true") != -1) {
                    activity.showErrorDialog("Strava", "Manual Activity.");
                    return false;
                }
                activity.stravaClient.download(strava_id, track_file);
                if (!activity.stravaClient.getError().equals("")) {
                    activity.showErrorDialog("Strava Error", activity.stravaClient.getError());
                    return false;
                }
                return true;
            }
            activity.showErrorDialog("Strava", "Track " + track_name + " not found.");
        }
        return false;
    }

    /**
     * Moves the file by renaming it into folder under the same name. Trash, restore and the
     * details download all use this.
     */
    static void moveFile(TrackListActivity activity, File file, File folder) {
        file.renameTo(new File(folder, file.getName()));
    }

    /**
     * Opens the action menu for a row. The menu depends on the entry: the Trash folder item, a
     * file in the trash, a server or Strava entry, or a local track or course. The active
     * recording gets only a message. The chosen position and the row position go to onItemAction.
     */
    void showItemMenu(final File file, final int track_pos) {
        final String track_name = trackDisplayName(file);
        if (file.getName().equals(this.currentTrackName)) {
            showErrorDialog(track_name, this.active_recording_msg);
            return;
        }
        final DialogBuilder builder = new DialogBuilder(this, track_name);
        String[] items = null;
        if (file.isDirectory()) {
            if (file.equals(this.trashDir))
                items = this.trashMenuItems;
        }
        else if (this.currentDir == this.trashDir)
            items = this.trashFileMenuItems;
        else if (this.currentDir == this.serverDir)
            items = this.serverMenuItems;
        else if (this.currentDir == this.stravaDir)
            items = this.stravaMenuItems;
        else
            items = this.coursesMode ? this.courseMenuItems : this.fileMenuItems;

        builder.setAdapter(
            new ArrayAdapter<CharSequence>(this, R.layout.tracklist_menu_item, items) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView textView = (TextView) super.getView(position, convertView, parent);
                    textView.setTextSize(20.0F);

                    // Menu text colour follows dialogStyle: style 0 gets a black background with
                    // light text, styles 2 and 4 share one colour, and every other style uses
                    // another.
                    int style = TrackListActivity.this.dialogStyle;
                    if (style == 0) {
                        textView.setBackgroundColor(Color.BLACK);
                        textView.setTextColor(-2236963);
                    }
                    else if (style != 2 && style != 4)
                        textView.setTextColor(-3355444);
                    else
                        textView.setTextColor(-11184811);

                    // Positions from 7 on are the developer entries, drawn in a separate colour.
                    if (position >= 7)
                        textView.setTextColor(-3407872);

                    return textView;
                }
            },
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    onItemAction(file, track_name, whichButton, track_pos);
                    builder.dismiss();
                }
            }
        );
        builder.show();
    }

    /**
     * After confirmation, files directly inside folder are deleted when it is the trash and moved
     * into the trash otherwise; subfolders are left alone.
     */
    public void clearFolder(final File folder) {
        DialogBuilder builder = new DialogBuilder(this);
        if (folder == trashDir) {
            builder.setTitle(empty_trash_label);
            builder.setMessage(delete_all_permanently_msg);
        }
        else {
            builder.setTitle(folder.getName());
            builder.setMessage(move_all_to_trash_msg);
        }
        builder.setPositiveButton(ok_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                for (File track_file : folder.listFiles()) {
                    if (track_file.isFile()) {
                        if (folder == trashDir)
                            track_file.delete();
                        else
                            moveFile(TrackListActivity.this, track_file, trashDir);
                    }
                }
                reloadList(0, false);
            }
        });
        builder.setNegativeButton(cancel_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.show();
    }

    /**
     * Downloads the given remote entries one by one into trackDir on a worker thread, with a new
     * progress dialog that replaces progressDialog. Each entry is stored as its name plus .trk, so
     * after the reload its local row sits next to the remote marker and counts as synced.
     */
    public void downloadTracks(final ArrayList<File> files, final String source) {
        progressDialog = new BusyDialog(this);
        if (source.equals("Strava")) {
            progressDialog.setProgressStyle(0);
            progressDialog.setIcon(downloadIcon);
        }
        else {
            progressDialog.setProgressStyle(1);
            progressDialog.setIcon(uploadIcon);
        }
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle(source + " Download");
        progressDialog.setMessage("Track");
        progressDialog.setProgressText("0 / 0 kb");
        progressDialog.show();

        new TrackDownloadTask() {
            @Override
            public void execute() {
                int n = files.size();
                int count = 0;
                for (int i = 0; i < files.size(); i++) {
                    count++;
                    File file = files.get(i);
                    String track_name = trackDisplayName(file);
                    // Remote entries are names without an extension, e.g. YYYY-MM-DD-hh-mm becomes
                    // YYYY-MM-DD-hh-mm.trk in trackDir.
                    String file_name = file.getName() + ".trk";
                    File local_file = new File(trackDir, file_name);

                    logDebug("track_receive: file = " + track_name);
                    uiHandler.post(new UpdateProgressRunnable(this, track_name, n, count));

                    // Only the sTracks download is given the dialog for byte progress.
                    if (source.equals("sTracks"))
                        downloadTrack(local_file, track_name, "trk", progressDialog);
                    else if (source.equals("Strava"))
                        downloadStrava(TrackListActivity.this, track_name, local_file);

                    // Two-second gap between consecutive downloads.
                    try { Thread.sleep(2000); }
                    catch (InterruptedException ignored) { }
                }
                // Once every entry is done, the dialog closes and the list reloads without a
                // network fetch.
                dismissDialog(TrackListActivity.this, progressDialog);
                reloadList(0, false);
            }
        }.start();
    }

    /**
     * The theme-aware getDrawable exists from API 21; older systems use the Resources call.
     */
    Drawable getIconDrawable(int iconId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return getDrawable(iconId);
        return getResources().getDrawable(iconId);
    }

    /**
     * Runs menu choice item_ndx for the row at track_pos. The entry is checked first (the Trash
     * folder item), then the open tab, and only local tracks or courses reach the main switch. The
     * active recording is ignored.
     */
    public void onItemAction(final File file, String track_name, int item_ndx, int track_pos) {
        if (file.getName().equals(currentTrackName))
            return;

        // For the Trash folder entry, index 0 restores all files and index 1 empties the trash.
        if (file.isDirectory() && file.equals(trashDir)) {
            if (item_ndx == 0)
                restoreFolder(file);
            else if (item_ndx == 1)
                clearFolder(file);
            // This reload runs at once; the confirm dialogs opened above reload again after their
            // action.
            reloadList(0, false);
            return;
        }

        File trash = trashDir;
        // A file in the trash: details, restore into trackDir, or permanent delete, which
        // deleteOrMove marks with a null target.
        if (currentDir == trash) {
            switch (item_ndx) {
                case 0:
                    showTrackDetails(file, "");
                    break;
                case 1:
                    deleteOrMove(file, trackDir, restore_label);
                    break;
                case 2:
                    deleteOrMove(file, null, delete_permanently_label);
                    break;
                case 3:
                    openFileViewer(file);
                    break;
            }
            reloadList(0, false);
            return;
        }

        // A server entry has no local file, so details get only its name and fetch the track by
        // it.
        if (currentDir == this.serverDir) {
            switch (item_ndx) {
                case 0:
                    showTrackDetails(null, track_name);
                    break;
                case 1:
                    ArrayList<File> files = new ArrayList<>();
                    files.add(file);
                    downloadTracks(files, "sTracks");
                    break;
                case 2:
                    confirmDeleteTrack(file, "sTracks");
                    break;
            }
            return;
        }

        if (currentDir == this.stravaDir) {
            switch (item_ndx) {
                case 0:
                    showTrackDetails(null, track_name);
                    break;
                case 1:
                    ArrayList<File> files = new ArrayList<>();
                    files.add(file);
                    downloadTracks(files, "Strava");
                    break;
                case 2:
                    confirmDeleteTrack(file, "Strava");
                    break;
            }
            return;
        }

        // course menu entries are numbered from 10
        switch (this.coursesMode ? item_ndx + 10 : item_ndx) {
            // Upload: the dialog offers the server when an account exists, and Strava when a token
            // exists or there is no server account. Status 2 or 3 means the row already has a
            // Strava copy, so that box is unticked, disabled and relabelled as uploaded.
            case 0:
            case 16: {
                int track_status = this.trackStatus[track_pos];
                String name = trackDisplayName(file);

                DialogBuilder upload_dialog = new DialogBuilder(this, this.upload_label);
                upload_dialog.setMessage(name);

                LinearLayout layout = new LinearLayout(this);
                layout.setPadding(8 * density, 10 * density, 10 * density, 10 * density);
                layout.setOrientation(LinearLayout.VERTICAL);

                CheckBox upload_stracks = upload_dialog.addCheckBox();
                if (!this.stracksUser.equals("")) {
                    upload_stracks.setText(" sTracks (" + this.stracksUser + ")");
                    layout.addView(upload_stracks);
                }

                CheckBox sync_strava = upload_dialog.addCheckBox();
                if (!this.stravaAccessToken.equals("") || this.stracksUser.equals("")) {
                    sync_strava.setText(" Strava (" + this.stravaUser + ")");
                    if (track_status != 2 && track_status != 3)
                        sync_strava.setChecked(true);
                    else {
                        sync_strava.setChecked(false);
                        sync_strava.setEnabled(false);
                        sync_strava.setText(" Strava (" + this.uploaded_label + ")");
                    }
                    layout.addView(sync_strava);
                }

                upload_dialog.setView(layout);
                // UploadConfirmListener receives both boxes and the file.
                upload_dialog.setPositiveButton(this.ok_label, new UploadConfirmListener(this, upload_stracks, file, sync_strava));
                upload_dialog.setNegativeButton(this.cancel_label, new CancelReloadListener(this));
                upload_dialog.show();
                break;
            }
            case 1:
            // Load as course: the proposed name is the course label plus one more than the number
            // of .trk files in coursesDir, e.g. four courses give Course-5.
            case 10: {
                String name = trackDisplayName(file);
                String load_course_message = coursesMode ? load_course_label : load_course_as_label;

                DialogBuilder dialogBuilder = new DialogBuilder(this);
                dialogBuilder.setTitle(name);
                dialogBuilder.setMessage(load_course_message);

                LinearLayout layout = new LinearLayout(this);
                layout.setPadding(8 * density, 5 * density, 25 * density, 20 * density);
                layout.setOrientation(LinearLayout.VERTICAL);

                String course_name = this.course_label + "-";
                File[] course_files = this.coursesDir.listFiles();
                int n = 0;
                for (File course_file : course_files) {
                    if (course_file.getName().endsWith(".trk"))
                        n++;
                }
                course_name += (n + 1);

                TextView prompt = dialogBuilder.addTextView();
                prompt.setText(" ");
                prompt.setTextSize(20.0F);

                EditText dialog_name = dialogBuilder.addEditText();
                dialog_name.setText(course_name);
                dialog_name.setTextSize(20.0F);

                LinearLayout ll = new LinearLayout(this);
                ll.addView(prompt);
                ll.addView(dialog_name);

                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dialog_name.getLayoutParams();
                lp.weight = 1.0F;

                layout.addView(ll);
                // In courses mode the name field is built but not attached, so the dialog shows
                // only the message.
                if (!coursesMode)
                    dialogBuilder.setView(layout);

                // LoadCourseListener receives the name field, from which the final name can be
                // read.
                dialogBuilder.setPositiveButton(this.ok_label, new LoadCourseListener(this, file, dialog_name, dialogBuilder));
                dialogBuilder.setNegativeButton(this.cancel_label, new LoadCourseCancelListener(this, dialogBuilder));
                dialogBuilder.show();
                break;
            }
            case 2: {
                String name = trackDisplayName(file);
                DialogBuilder builder = new DialogBuilder(this, name);
                builder.setMessage(load_and_continue_label);
                builder.setPositiveButton(ok_label, new ContinueTrackListener(this, file));
                builder.setNegativeButton(cancel_label, new CancelReloadListener(this));
                builder.show();
                break;
            }
            case 3:
            case 11:
                showTrackDetails(file, "");
                break;
            case 4:
            case 12:
                editTrack(file, null);
                break;
            case 5:
            // Export: edition 1 only gets the full-version message. Both the FIT and the GPX
            // target are named in exportDir up front. Radio ids 9001 and 9002 let
            // ExportConfirmListener tell the choice apart, and FIT is preselected.
            case 13: {
                File export_target = this.exportDir;
                String course_name = file.getName().replace(".trk", "").replace(".gpx", "");
                if (sTracksRoot.edition == 1) {
                    showErrorDialog("Export " + course_name, this.full_version_only_msg);
                    break;
                }
                String gpx_name = file.getName().replace(".trk", ".gpx");
                File gpx_file = new File(export_target, gpx_name);
                String fit_name = file.getName().replace(".trk", ".fit");
                File fit_file = new File(export_target, fit_name);

                String display_name = trackDisplayName(file);

                DialogBuilder builder = new DialogBuilder(this, "Export Track");
                TextView label = builder.addTextView();
                label.setPadding(0, 0, 5 * density, 5 * density);
                label.setTextSize(20.0F);
                label.setText(display_name);

                TextView format_text = builder.addTextView();
                format_text.setPadding(0, 5 * density, 5 * density, 5 * density);
                format_text.setTextSize(19.0F);
                format_text.setText("File Format");

                RadioGroup format_group = new RadioGroup(this);
                RadioButton fit = builder.addRadioButton();
                fit.setText(" FIT");
                fit.setId(9001);
                format_group.addView(fit);
                RadioButton gpx = builder.addRadioButton();
                gpx.setText(" GPX");
                gpx.setId(9002);
                format_group.addView(gpx);

                format_group.check(9001);

                LinearLayout export_layout = new LinearLayout(this);
                export_layout.setPadding(8 * density, 10 * density, 0, 8 * density);
                export_layout.setOrientation(LinearLayout.VERTICAL);
                export_layout.addView(label);
                export_layout.addView(format_text);
                export_layout.addView(format_group);

                builder.setView(export_layout);
                builder.setPositiveButton(ok_label,
                    new ExportConfirmListener(this, format_group, fit_name, gpx_name, file, fit_file, gpx_file, builder));
                builder.setNegativeButton(cancel_label, new CancelListener(this, builder));
                builder.show();
                break;
            }
            case 6:
            // Delete moves the file into the trash after confirmation.
            case 14:
                deleteOrMove(file, trash, delete_track_title);
                break;
            // Developer Playback hands the file path back to the caller with extra_play and closes
            // this screen.
            case 7: {
                Intent data = new Intent();
                data.putExtra("extra_file_path", file.getAbsolutePath());
                data.putExtra("extra_play", "1");
                setResult(RESULT_OK, data);
                finish();
                break;
            }
            case 8:
            case 15:
                openFileViewer(file);
                break;
            default:
                break;
        }
    }

    /**
     * Shows a dialog with a progress bar and converts the file on a worker thread into
     * tmp/fit_import.trk. After a 500 ms pause, so the full bar can be seen, the dialog closes and
     * the result file goes to TextUpdateTask on the UI thread.
     */
    public void importFitFile(final File fit_file) {
        String fit_name = fit_file.getName();
        int padding = dpToPx(1.0F);

        final DialogBuilder builder = new DialogBuilder(this, "FIT Import");
        builder.setMessage(fit_name);
        final ProgressBar progress = builder.addProgressBar();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(10 * padding, padding * 5, 10 * padding, padding * 20);
        layout.addView(progress);
        builder.setView(layout);
        builder.show();

        new BackgroundTask() {
            @Override
            public void execute() {
                File track_file = new File(tmpDir, "fit_import.trk");
                importFit(TrackListActivity.this, fit_file, track_file, progress);
                try { Thread.sleep(500); }
                catch (InterruptedException ignored) { }
                builder.dismiss();
                uiHandler.post(new TextUpdateTask(TrackListActivity.this, track_file));
            }
        }.start();
    }

    /**
     * Same sequence as importFitFile for a GPX source, writing to the same tmp/fit_import.trk.
     */
    public void importGpxFile(final File gpx_file) {
        String gpx_name = gpx_file.getName();
        int padding = dpToPx(1.0F);

        final DialogBuilder builder = new DialogBuilder(this, "GPX Import");
        builder.setMessage(gpx_name);
        final ProgressBar progress = builder.addProgressBar();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(10 * padding, padding * 5, 10 * padding, padding * 20);
        layout.addView(progress);
        builder.setView(layout);
        builder.show();

        new BackgroundTask() {
            @Override
            public void execute() {
                File track_file = new File(tmpDir, "fit_import.trk");
                importGpx(TrackListActivity.this, gpx_file, track_file, progress);
                try { Thread.sleep(500); }
                catch (InterruptedException ignored) { }
                builder.dismiss();
                uiHandler.post(new TextUpdateTask(TrackListActivity.this, track_file));
            }
        }.start();
    }

    /**
     * Asks once, then deletes the file when target is null or moves it into target otherwise. Both
     * buttons reload the list.
     */
    public void deleteOrMove(final File file, final File target, String title) {
        DialogBuilder builder = new DialogBuilder(this, title);
        builder.setMessage(trackDisplayName(file));
        builder.setPositiveButton(ok_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (target == null)
                    file.delete();
                else
                    moveFile(TrackListActivity.this, file, target);
                reloadList(0, false);
            }
        });
        builder.setNegativeButton(cancel_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                reloadList(0, false);
            }
        });
        builder.show();
    }

    /**
     * Batch form of deleteOrMove. A single file uses the single dialog; more files list every
     * display name on its own line, with the count added to the title, e.g. "(3 Tracks)".
     */
    public void deleteOrMoveMany(final ArrayList<File> files, final File target, String title) {
        final int n = files.size();
        if (n == 1) {
            deleteOrMove(files.get(0), target, title);
            return;
        }
        String[] items = new String[n];
        String list = "";
        for (int i = 0; i < n; i++) {
            String track_name = items[i] = trackDisplayName(files.get(i));
            if (i > 0)
                list += "\n";
            list += track_name;
        }
        String dialog_title = n > 1 ? title + formatLocale("  (%d Tracks)", n) : title;

        DialogBuilder builder = new DialogBuilder(this, dialog_title);
        builder.setMessage(list);
        builder.setPositiveButton(ok_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                for (int i = 0; i < n; i++) {
                    File file = files.get(i);
                    if (target == null)
                        file.delete();
                    else
                        moveFile(TrackListActivity.this, file, target);
                }
                reloadList(0, false);
            }
        });
        builder.setNegativeButton(cancel_label, null);
        builder.show();
    }

    /**
     * Posts loadTrackList to the UI thread, so background tasks can ask for a reload without
     * touching the lists. In import_mask, bit 1 fetches the server listing first and bit 2 the
     * Strava listing; warn asks for the detailed label pass.
     */
    void reloadList(final int import_mask, final boolean warn) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                loadTrackList(import_mask, warn);
            }
        });
    }

    /**
     * Rebuilds the rows of the open tab on the UI thread. The local tab is built in two passes:
     * first with quick size labels, then a background task calls reloadList(0, true), which redoes
     * the rows with detailed labels. Remote tabs show the cached listings matched against local
     * files. A non-zero import_mask fetches fresh listings before that second pass.
     */
    void loadTrackList(final int import_mask, boolean warn) {
        this.trackFiles.clear();
        this.totalDistance = 0.0;
        this.totalAscent = 0.0;
        // In the detailed pass of the local tab the old labels are kept and overwritten by index,
        // so the rows never show empty. This needs the same files in the same order as in the
        // first pass.
        if (this.currentDir != this.trackDir || !warn)
            this.trackLabels.clear();

        // Trash rows all get status 1 and detailed labels at once. trackStatus is sized by every
        // entry, including hidden files and folders, so it can be longer than the row list.
        if (this.currentDir == this.trashDir) {
            File[] files = this.currentDir.listFiles();
            if (this.coursesMode)
                Arrays.sort(files, this.nameAscComparator);
            else
                Arrays.sort(files, this.nameDescComparator);
            this.trackStatus = new int[files.length];
            int track_idx = 0;
            for (File file : files) {
                if (file.isHidden() || file.isDirectory())
                    continue;
                this.trackFiles.add(file);
                this.trackLabels.add(buildTrackLabel(file, true));
                this.trackStatus[track_idx] = 1;
                track_idx++;
            }
            this.listAdapter.notifyDataSetChanged();
            updateSummary();
            return;
        }

        ArrayList<File> allFiles = new ArrayList<>();
        // Local track files are listed in every tab except the trash, because the remote tabs
        // match their entries against them.
        for (File file : this.trackDir.listFiles()) {
            if (file.isHidden() || file.isDirectory())
                continue;
            allFiles.add(file);
        }
        int n = allFiles.size();

        // In a remote tab the status array covers the remote rows instead.
        if (this.currentDir == this.serverDir)
            n = this.serverFiles.size();
        if (this.currentDir == this.stravaDir)
            n = this.stravaFiles.size();

        this.trackStatus = new int[n];
        for (int i = 0; i < n; i++)
            this.trackStatus[i] = 5;

        // Markers name.stracks and name.strava for each remote entry join the local files. In
        // descending order name.trk sorts before name.strava, which sorts before name.stracks, so
        // a track's remote copies are the next one or two entries. In the ascending order of
        // courses mode they come just before it.
        if (this.currentDir == this.trackDir) {
            for (int i = 0; i < this.serverFiles.size(); i++) {
                String track_name = this.serverFiles.get(i).getName();
                allFiles.add(new File(this.serverDir, track_name + ".stracks"));
            }
            for (int i = 0; i < this.stravaFiles.size(); i++) {
                String track_name = this.stravaFiles.get(i).getName();
                allFiles.add(new File(this.stravaDir, track_name + ".strava"));
            }
        }
        if (this.currentDir == this.serverDir)
            allFiles.addAll(this.serverFiles);
        if (this.currentDir == this.stravaDir)
            allFiles.addAll(this.stravaFiles);

        if (this.coursesMode)
            Collections.sort(allFiles, this.nameAscComparator);
        else
            Collections.sort(allFiles, this.nameDescComparator);

        int track_idx = 0;
        for (int i = 0; i < allFiles.size(); i++) {
            File file = allFiles.get(i);
            String track_name = file.getName();
            // The local tab keeps only .trk files; the remote tabs keep only entries without .trk,
            // which are the remote names.
            boolean match = this.currentDir == this.trackDir
                ? track_name.endsWith(".trk")
                : !track_name.endsWith(".trk");
            if (!match)
                continue;

            this.trackFiles.add(file);

            String track_desc;
            if (this.currentDir == this.trackDir) {
                track_desc = buildTrackLabel(file, warn);
                if (warn)
                    this.trackLabels.set(track_idx, track_desc);
                else
                    this.trackLabels.add(track_desc);
            }
            else if (this.currentDir == this.serverDir) {
                // The label is taken from the cache at the running row index, so it matches its
                // entry only while sorting leaves the remote entries in their cache order.
                track_desc = serverLabels.get(track_idx);
                this.trackLabels.add(track_desc);
            }
            else {
                track_desc = stravaLabels.get(track_idx);
                this.trackLabels.add(track_desc);
            }
            // Totals come from the label text: split on whitespace, field 2 is the distance and
            // field 6 the ascent in buildTrackLabel's layout, e.g. "YYYY-MM-DD hh:mm  42.2 km
            // 1:31 h   500 m". Labels that do not fit are skipped.
            if (!this.coursesMode) {
                String[] parts = track_desc.split("\\s+");
                try {
                    this.totalDistance += Float.parseFloat(parts[2]);
                    this.totalAscent += Float.parseFloat(parts[6]);
                } catch (Exception ignored) { }
            }

            this.trackStatus[track_idx] = 0;
            // Status in the local tab: 4 for the selected track; otherwise +1 for an adjacent
            // server marker and +2 for an adjacent Strava marker, looking one and two entries
            // ahead (behind in courses mode).
            if (this.currentDir == this.trackDir) {
                if (this.selectedTrack != null && this.selectedTrack.getName().equals(track_name))
                    this.trackStatus[track_idx] = 4;
                else {
                    int d = 1;
                    if (this.coursesMode)
                        d = -1;

                    // server (+1) and strava (+2) copies sort next to the local track
                    for (int j = i + d; j <= i + 2 * d; j += d) {
                        if (j >= 0 && j < allFiles.size()) {
                            String neighbour_name = allFiles.get(j).getName();
                            if (sameTrackName(track_name, neighbour_name)) {
                                if (neighbour_name.endsWith(".stracks"))
                                    this.trackStatus[track_idx] += 1;
                                if (neighbour_name.endsWith(".strava"))
                                    this.trackStatus[track_idx] += 2;
                            }
                        }
                    }
                }
            }
            else {
                // In a remote tab the local copy name.trk sorts just before the bare remote name
                // in descending order and just after it in ascending order, so that one neighbour
                // decides status 1.
                int j = this.coursesMode ? i + 1 : i - 1;
                if (j >= 0 && j < allFiles.size() && sameTrackName(track_name, allFiles.get(j).getName()))
                    this.trackStatus[track_idx] = 1;
            }
            track_idx++;
        }

        this.listAdapter.notifyDataSetChanged();
        // The load ends here when nothing is to be fetched and this is either a remote tab or
        // already the detailed pass. Otherwise a worker fetches the requested listings and then
        // starts the detailed pass.
        if (import_mask <= 0 && (this.currentDir != this.trackDir || warn)) {
            updateSummary();
            this.selectedTrack = null;
        }
        else {
            this.listReady = false;
            // The loading indicator appears only when a network listing is requested.
            if (import_mask > 0)
                showLoading(true);
            new BackgroundTask() {
                @Override
                public void execute() {
                    if ((import_mask & 1) > 0) {
                        loadServerTracks();
                        // Short pause after each listing.
                        try { Thread.sleep(500); }
                        catch (InterruptedException ignored) { }
                    }
                    if ((import_mask & 2) > 0) {
                        refreshStravaList(TrackListActivity.this);
                        try { Thread.sleep(500); }
                        catch (InterruptedException ignored) { }
                    }
                    reloadList(0, true);
                    setLoading(TrackListActivity.this, false);
                    // Set back only after the follow-up reload has been posted, so the buttons
                    // stay blocked until the worker has finished.
                    TrackListActivity.this.listReady = true;
                }
            }.start();
        }
    }

    /**
     * After confirmation, every visible plain file in folder is renamed back into trackDir.
     */
    public void restoreFolder(final File folder) {
        DialogBuilder builder = new DialogBuilder(this);
        builder.setTitle(folder.getName());
        builder.setMessage(restore_all_msg);
        builder.setPositiveButton(ok_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                File[] files = folder.listFiles();
                if (files != null && files.length != 0) {
                    for (File track_file : files) {
                        if (track_file.isFile() && !track_file.isHidden())
                            track_file.renameTo(new File(trackDir, track_file.getName()));
                    }
                }
                reloadList(0, false);
            }
        });
        builder.setNegativeButton(cancel_label, null);
        builder.show();
    }

    /**
     * Strava entries cannot be deleted from here; a message says so in the chosen language. A
     * server entry is deleted by its display name in ServerDeleteTask after confirmation, and
     * cancel reloads.
     */
    public void confirmDeleteTrack(File track_file, final String provider) {
        String title = this.delete_track_title;
        if (provider.equals("Strava")) {
            showErrorDialog(title, language.equals("Deutsch")
                ? "Activities k\u00f6nnen nur auf der Strava Webseite gel\u00f6scht werden."
                : "Activities can only be delete on Strava web page.");
            return;
        }
        final String name = trackDisplayName(track_file);
        DialogBuilder builder = new DialogBuilder(this, title);
        builder.setMessage(name);
        builder.setPositiveButton(ok_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (provider.equals("Strava")) {
                    deleteStravaActivity(TrackListActivity.this, name);
                    return;
                }
                new ServerDeleteTask(TrackListActivity.this, name).start();
            }
        });
        builder.setNegativeButton(cancel_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                reloadList(0, false);
            }
        });
        builder.show();
    }

    /**
     * Downloads one server track, or a course in courses mode, into local_file on the calling
     * thread and returns whether it worked. With a dialog, progress is counted in whole KiB and
     * posted only when that number changes, e.g. 1,024 to 2,047 bytes all count as 1. A session
     * status other than 0 is logged and fails the download.
     */
    public boolean downloadTrack(File local_file, String track_name, String format, final BusyDialog dialog) {
        logDebug("stracks_download: file = " + local_file);
        logDebug("stracts_download: name = " + track_name);
        logDebug("stracks_download: format = " + format);
        logDebug("");

        HttpClient callbacks = new HttpClient();
        if (dialog != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    dialog.setProgressText("%d / %d kb");
                    dialog.setProgress(0);
                }
            });

            callbacks = new HttpClient() {
                int last_kb = 0;

                @Override
                public void onProgress(int bytes, int total) {
                    int kb = bytes / 1024;
                    if (kb == this.last_kb)
                        return;
                    uiHandler.post(new TransferProgressUpdate(dialog, kb, 1));
                    this.last_kb = kb;
                }

                @Override
                public void onTotal(int bytes) {
                    int kb = bytes / 1024;
                    logDebug("total bytes: " + bytes);
                    uiHandler.post(new TransferProgressUpdate(dialog, kb, 0));
                }
            };
        }

        // This transfer's listener replaces any earlier one on the shared session.
        this.session.setListener(callbacks);
        if (this.session.getStatus() != 0) {
            logDebug(this.session.getError());
            return false;
        }

        if (this.coursesMode)
            return this.session.downloadCourse(local_file, track_name);
        return this.session.downloadTrackFile(local_file, track_name);
    }

    /**
     * A login exists when both user and password are set. Interactive callers get a dialog whose
     * Login now button returns extra_login = 1 to the caller and closes this screen; edition 1
     * gets only the OK button.
     */
    boolean checkSTracksLogin(boolean interactive) {
        if (!this.stracksUser.equals("") && !this.password.equals(""))
            return true;
        if (interactive) {
            DialogBuilder builder = new DialogBuilder(this, "sTracks");
            builder.setMessage(this.login_required_msg + ":\nMENU  --->  Accounts");
            if (sTracksRoot.edition != 1)
                builder.setPositiveButton(this.login_now_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent data = new Intent();
                        data.putExtra("extra_login", 1);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
            builder.setNegativeButton(this.ok_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            builder.show();
        }
        return false;
    }

    /**
     * Rebuilds the server cache on the calling thread. The header shows the host, then the
     * transfer percentage, then the size. listTracks(1, …) lists courses and listTracks(0, …)
     * lists tracks.
     */
    void loadServerTracks() {
        if (!checkSTracksLogin(false))
            return;

        this.serverFiles.clear();
        this.serverLabels.clear();
        final String header = this.serverHost + " ";
        setHeaderText(header);

        HttpClient callbacks = new HttpClient() {
            @Override
            public void onProgress(int bytes, int total) {
                // For example, 512 of 2,048 bytes gives 25 %; adding 0.5 rounds to nearest.
                double percent = bytes * 100.0F / total;
                setHeaderText(header + formatLocale("  %d %%", (int) (percent + 0.5)));
            }

            @Override
            public void onTotal(int bytes) {
                // Here kb means thousands of bytes.
                setHeaderText(header + formatLocale("  %d kb", bytes / 1000));
            }
        };

        this.session.setListener(callbacks);
        if (this.session.getStatus() != 0) {
            logDebug(this.session.getError());
        }
        else {
            ArrayList<String> server_tracks;
            if (this.coursesMode)
                server_tracks = this.session.listTracks(1, true);
            else
                server_tracks = this.session.listTracks(0, true);

            for (int i = 0; i < server_tracks.size(); i++) {
                String track_desc = server_tracks.get(i);
                String track_name;
                // A course line starts with its name, up to the first space. The name is cut to 16
                // characters both for the entry and at the start of its label.
                if (this.coursesMode) {
                    int j = track_desc.indexOf(" ");
                    if (j != -1)
                        track_name = track_desc.substring(0, j);
                    else
                        track_name = track_desc;
                    String short_name = track_name.length() > 16 ? track_name.substring(0, 16) : track_name;
                    track_desc = short_name + (j != -1 ? track_desc.substring(j) : "");
                }
                else {
                    // The first 16 characters of a track line, with ':' and ' ' replaced by '-',
                    // form the same name as a local file, so sameTrackName can pair them.
                    track_name = track_desc.length() > 16 ? track_desc.substring(0, 16) : track_desc;
                    track_name = track_name.replaceAll(":", "-").replaceAll(" ", "-");
                }
                track_name = track_name.trim();
                this.serverFiles.add(new File(this.serverDir, track_name));
                this.serverLabels.add(track_desc);
            }
        }

        // Courses are sorted by name, the entries and the labels each on their own.
        if (this.coursesMode) {
            Collections.sort(this.serverFiles);
            Collections.sort(this.serverLabels);
        }
    }

    /**
     * Uploads the given track files to the server on the calling thread. An empty array or a
     * missing login ends it, and only the trk format is sent. Progress goes to dialog in KiB
     * rounded to nearest, e.g. 1,536 bytes gives 2.
     */
    public void uploadTracks(File[] files, String format, BusyDialog dialog) {
        if (files.length == 0)
            return;
        logDebug("stracks_upload: format = " + format);
        if (!checkSTracksLogin(true))
            return;

        HttpClient callbacks = new HttpClient() {
            int last_kb = 0;

            @Override
            public void onProgress(int bytes, int total) {
                uiHandler.post(new TransferProgressUpdate(dialog, (int) (bytes / 1024.0F + 0.5F), 1));
            }

            @Override
            public void onTotal(int bytes) {
                logDebug("total bytes: " + bytes);
                uiHandler.post(new TransferProgressUpdate(dialog, (int) (bytes / 1024.0F + 0.5F), 0));
            }
        };

        this.session.setListener(callbacks);
        if (this.session.getStatus() != 0)
            logDebug(this.session.getError());
        else if (format.equals("trk"))
            this.session.uploadFiles(files);
    }

    public void uploadTrack(File file, boolean convert_show, boolean exit_show) {
        ArrayList<File> files = new ArrayList<>();
        files.add(file);
        uploadAll(files, convert_show, exit_show);
    }

    /**
     * Copies the list into an array for the worker and titles the shared dialog with the one
     * track's display name or "N Tracks". The upload runs on a worker; after a 2.5 s pause the
     * dialog closes. With exit_show the screen closes a second later. Otherwise the server listing
     * is refetched, and convert_show goes on to the Strava FIT upload of the first track.
     */
    public void uploadAll(ArrayList<File> files, final boolean convert_show, final boolean exit_show) {
        final File tracks[] = new File[files.size()];
        int idx_in = 0;
        int idx_out = 0;
        while (idx_in < files.size()) {
            tracks[idx_out] = files.get(idx_in);
            idx_in++;
            idx_out++;
        }
        String name = idx_out == 1 ? trackDisplayName(tracks[0]) : formatLocale("%d Tracks", idx_out);

        this.progressDialog.setProgressStyle(1);
        this.progressDialog.setTitle("sTracks Upload");
        this.progressDialog.setMessage(name);
        this.progressDialog.setIndeterminate(false);
        this.progressDialog.setIcon(uploadIcon);
        this.progressDialog.show();

        new BackgroundTask() {
            @Override
            public void execute() {
                uploadTracks(tracks, "trk", progressDialog);
                try { Thread.sleep(2500); }
                catch (InterruptedException ignored) { }

                dismissDialog(TrackListActivity.this, progressDialog);

                if (exit_show) {
                    try { Thread.sleep(1000); }
                    catch (InterruptedException ignored) { }
                    finish();
                } else {
                    reloadList(1, false);
                    if (convert_show)
                        uploadFitFile(tracks[0], true);
                }
            }
        }.start();
    }

    /**
     * Edition 1 gets an error dialog naming the Strava action and false; every other edition gets
     * true.
     */
    boolean checkFullVersion(String mode) {
        if (sTracksRoot.edition == 1) {
            showErrorDialog("Strava " + mode, this.full_version_only_msg);
            return false;
        }
        return true;
    }

    /**
     * Only a non-empty access token counts. Login now returns extra_login = 2 to the caller and
     * closes this screen.
     */
    boolean checkStravaLogin(boolean interactive) {
        if (!this.stravaAccessToken.equals(""))
            return true;
        if (interactive) {
            DialogBuilder builder = new DialogBuilder(this, "Strava");
            builder.setMessage(this.login_required_msg + ":\nMENU  --->  Accounts");
            builder.setPositiveButton(this.login_now_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent data = new Intent();
                    data.putExtra("extra_login", 2);
                    setResult(RESULT_OK, data);
                    finish();
                }
            });
            builder.setNegativeButton(this.ok_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            builder.show();
        }
        return false;
    }

    /**
     * Asks for the Strava name, description and format before uploading. The track label is stored
     * as "name:text" and split at its first colon; without a colon the display name is used. FIT
     * (id 1000) is preselected. OK passes the trimmed entries to uploadToStravaAsync, and Cancel
     * closes the screen when exit_show is set.
     */
    public void showStravaUploadDialog(final File track_file, final boolean exit_show) {
        if (!checkStravaLogin(true))
            return;
        if (!checkFullVersion("Upload"))
            return;
        String track_name = trackDisplayName(track_file);
        String desc = new TrackFile(track_file) {
            @Override
            public void onError(String reason, String errmsg) {
                logDebug(errmsg);
            }
        }.getLabel();
        int pos;
        String name;
        if (desc != null && (pos = desc.indexOf(":")) != -1) {
            name = desc.substring(0, pos);
            desc = desc.substring(pos + 1);
        }
        else
            name = track_name;

        DialogBuilder builder = new DialogBuilder(this, "Strava Upload");
        View layout = builder.inflateLayout(R.layout.tracklist_strava_upload);
        ((TextView) layout.findViewById(R.id.tl_track_name)).setText(track_name);
        final EditText name_input = layout.findViewById(R.id.tl_name);
        name_input.setText(name);
        name_input.setSelection(name.length());
        name_input.requestFocus();
        final EditText description = layout.findViewById(R.id.tl_description);
        description.setText(desc);
        final RadioGroup format_group = layout.findViewById(R.id.tl_format_group);
        RadioButton fit = layout.findViewById(R.id.tl_fit_radio);
        builder.styleRadioButton(fit);
        fit.setText("  FIT");
        fit.setId(1000);
        RadioButton gpx = layout.findViewById(R.id.tl_gpx_radio);
        builder.styleRadioButton(gpx);
        gpx.setText("  GPX");
        gpx.setId(1001);
        format_group.check(1000);

        builder.setPositiveButton(ok_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String format = format_group.getCheckedRadioButtonId() == 1000 ? "fit" : "gpx";
                String new_name = name_input.getText().toString().trim();
                String new_desc = description.getText().toString().trim();
                uploadToStravaAsync(track_file, new_name, new_desc, format, exit_show);
            }
        });
        builder.setNegativeButton(cancel_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (exit_show)
                    finish();
            }
        });
        builder.show();
    }

    /**
     * Runs the whole Strava upload on a worker: it builds the fit or gpx file in tmpDir with
     * progress in progressDialog, uploads it, then polls until the upload is reported ready. The
     * file is checked for reading before the thread starts.
     */
    public void uploadToStravaAsync(final File file, final String name, final String description, final String format,
                                    final boolean exit_show) {
        if (!checkFullVersion("Upload"))
            return;
        if (!file.isFile() || !file.canRead()) {
            showErrorDialog("Cannot Open File", file.getName());
            return;
        }
        new StravaUploadTask() {
            @Override
            public void execute() {
                String track_name = trackDisplayName(file);
                String status = "Creating " + format + "-File";
                uiHandler.post(new SetProgressMessageRunnable(this, track_name, status));

                File upload_file;
                if (format.equals("fit")) {
                    upload_file = new File(tmpDir, "strava.fit");
                    exportFit(TrackListActivity.this, file, upload_file, progressDialog, "Strava Upload Status ...");
                }
                else {
                    upload_file = new File(tmpDir, "strava.gpx");
                    exportGpx(TrackListActivity.this, file, upload_file, progressDialog, "Strava Upload Status ...");
                }

                String id = uploadToStrava(TrackListActivity.this, upload_file, format, name, description);
                // "0" means the upload failed and the error was already shown, so only the dialog
                // is closed.
                if (id.equals("0")) {
                    uiHandler.post(new DismissDialogTask(TrackListActivity.this, progressDialog));
                    return;
                }

                uiHandler.post(new StravaUploadStatusRunnable(this, 0));

                // poll the upload status for up to ten rounds
                for (int i = 10; i <= 100; i += 10) {
                    // i doubles as the progress value: up to ten polls from 10 to 100, one second
                    // apart. Each response is scanned like the upload response, and an error that
                    // reads null is replaced by the status text for display.
                    stravaClient.poll(id);
                    String result = stravaClient.getResponse();
                    String upload_status = "";
                    String error;
                    if (result == null) {
                        error = stravaClient.getError();
                    }
                    else {
                        int i2 = result.indexOf("\"id\":");
                        if (i2 != -1) {
                            i2 += 5;
                            String activity_id = result.substring(i2, result.indexOf(",", i2)).replace("\"", "");
                        }
                        i2 = result.indexOf("\"error\":");
                        if (i2 != -1) {
                            i2 += 8;
                            error = result.substring(i2, result.indexOf(",", i2)).replace("\"", "").trim();
                        }
                        else
                            error = "null";
                        i2 = result.indexOf("\"status\":");
                        if (i2 != -1) {
                            i2 += 9;
                            upload_status = result.substring(i2, result.indexOf(",", i2)).replace("\"", "").trim();
                        }
                    }

                    if (error.equals("null"))
                        error = upload_status;

                    uiHandler.post(new ProgressUpdateTask(this, error, i));
                    // Setting i to 101 ends the loop after this round once the ready message
                    // appears, after a 1.5 s pause so it can be read.
                    if (error.startsWith("Your activity is ready")) {
                        uiHandler.post(new StravaUploadStatusRunnable(this, 1));
                        try { Thread.sleep(1500); }
                        catch (InterruptedException ignored) { }
                        i = 101;
                    }
                    try { Thread.sleep(1000); }
                    catch (InterruptedException ignored) { }
                }
                // Refetches the Strava listing so the uploaded track gets its Strava status
                // colour.
                reloadList(2, false);
                uiHandler.post(new DismissDialogTask(TrackListActivity.this, progressDialog));
                if (exit_show) {
                    try { Thread.sleep(1000); }
                    catch (InterruptedException ignored) { }
                    finish();
                }
            }
        }.start();
    }

    /**
     * Acts only on request 1, the import file picker started from the Import button. A returned
     * dir_path is saved as the next start folder. The file is then sent on by extension: fit and
     * gpx are imported here, gps and osm go back to the caller with a flag and the screen closes,
     * and txt opens in the viewer.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == 9100)
            return;
        if (requestCode != 1)
            return;
        if (data.hasExtra("dir_path")) {
            String dir_path = data.getStringExtra("dir_path");
            SharedPreferences.Editor editor = getSharedPreferences("sTracksPrefsFile", 0).edit();
            editor.putString("import_tracks_directory", dir_path);
            editor.commit();
        }
        if (data.hasExtra("file_path")) {
            String file_path = data.getStringExtra("file_path");
            File file = new File(file_path);
            if (file_path.endsWith(".fit")) {
                importFitFile(file);
                return;
            }
            if (file_path.endsWith(".gpx")) {
                importGpxFile(file);
                return;
            }
            if (file_path.endsWith(".gps")) {
                Intent result = new Intent();
                result.putExtra("extra_file_path", file_path);
                result.putExtra("extra_gps_file", 1);
                setResult(RESULT_OK, result);
                finish();
                return;
            }
            if (file_path.endsWith(".osm")) {
                Intent result = new Intent();
                result.putExtra("extra_file_path", file_path);
                result.putExtra("extra_osm_file", 1);
                setResult(RESULT_OK, result);
                finish();
                return;
            }
            if (file_path.endsWith(".txt"))
                openFileViewer(file);
        }
    }

    /**
     * Back always reports RESULT_OK with an empty intent, carrying none of the action extras.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent());
        finish();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tracklist);
        trackList = findViewById(R.id.tl_track_list);
        overlayView = findViewById(R.id.tl_overlay);
        overlayView.setVisibility(View.GONE);
        appVersion = HtmlUtil.getScale(this) * 0.001F;
        appContext = this;
        fontScale = getResources().getConfiguration().fontScale;
        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        screenWidth = point.x;
        screenHeight = point.y;
        // For example, 420 dpi gives 2.625 + 0.5, so a factor of 3.
        density = (int) (appContext.getResources().getDisplayMetrics().densityDpi / 160.0F + 0.5F);
        // Created here on the main thread, so every post runs on the UI thread.
        uiHandler = new Handler();

        Intent intent = getIntent();
        if (intent.hasExtra("extra_server_host"))
            serverHost = intent.getStringExtra("extra_server_host");
        if (intent.hasExtra("extra_server_port"))
            serverPort = intent.getIntExtra("extra_server_port", 0);

        // Prefs hold the server account, the Strava tokens and the label histories.
        prefs = getSharedPreferences("sTracksPrefsFile", 0);
        trackLabels1 = prefs.getString("track_labels1", "");
        trackLabels2 = prefs.getString("track_labels2", "");
        trackLabels3 = prefs.getString("track_labels3", "");
        stracksUser = prefs.getString("user", "");
        password = prefs.getString("password", "");
        stravaUser = prefs.getString("strava_user", "");
        stravaAccessToken = prefs.getString("strava_access_token", "");
        stravaRefreshToken = prefs.getString("strava_refresh_token", "");
        stravaExpiresAt = prefs.getLong("strava_expires_at", 0L);
        // The client starts with the stored tokens; onTokenRefresh keeps prefs in step with later
        // ones.
        stravaClient.setAccessToken(stravaAccessToken);
        stravaClient.setRefreshToken(stravaRefreshToken);
        stravaClient.setExpiresAt(stravaExpiresAt);

        if (intent.hasExtra("extra_language"))
            language = intent.getStringExtra("extra_language");
        if (intent.hasExtra("extra_unit_system"))
            unitSystem = intent.getIntExtra("extra_unit_system", 0);
        if (intent.hasExtra("extra_dialog_style"))
            dialogStyle = intent.getIntExtra("extra_dialog_style", 0);
        if (intent.hasExtra("extra_show_help"))
            showHelp = intent.getBooleanExtra("extra_show_help", true);
        // Every other folder below is derived from trackDir.
        if (intent.hasExtra("extra_track_folder"))
            trackDir = new File(intent.getStringExtra("extra_track_folder"));
        if (intent.hasExtra("extra_selected_track"))
            selectedTrack = new File(trackDir, intent.getStringExtra("extra_selected_track"));
        if (intent.hasExtra("extra_current_track"))
            currentTrackName = intent.getStringExtra("extra_current_track");
        else
            currentTrackName = "";

        uploadFile = null;
        if (intent.hasExtra("extra_file_path")) {
            uploadPath = intent.getStringExtra("extra_file_path");
            File file = new File(uploadPath);
            if (file.isFile())
                uploadFile = file;
        }
        if (intent.hasExtra("extra_import_path")) {
            importPath = intent.getStringExtra("extra_import_path");
            File file = new File(importPath);
            if (file.isFile())
                importFile = file;
        }
        if (intent.hasExtra("sd_external_path"))
            sdExternalDir = new File(intent.getStringExtra("sd_external_path"));
        else
            sdExternalDir = null;
        if (intent.hasExtra("extra_upload_mask")) {
            uploadMask = intent.getIntExtra("extra_upload_mask", 0);
            overlayView.setVisibility(View.VISIBLE);
        }
        if (intent.hasExtra("extra_developer_mode"))
            developerMode = intent.getBooleanExtra("extra_developer_mode", false);
        webUrl = intent.getStringExtra("extra_web_url");

        // A track folder named Courses switches to courses mode. That blanks the Strava
        // credentials in memory, so the Strava tab is hidden and every Strava check fails.
        if (trackDir.getName().equals("Courses")) {
            coursesMode = true;
            stravaAccessToken = "";
            stravaRefreshToken = "";
            stravaExpiresAt = 0L;
            stravaUser = "";
        }

        progressDialog = new BusyDialog(this);
        authHelper = new AuthHelper(this) {};

        nameAscComparator = new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return f1.getName().compareToIgnoreCase(f2.getName());
            }
        };
        nameDescComparator = new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return f2.getName().compareToIgnoreCase(f1.getName());
            }
        };

        headerTitle = findViewById(R.id.tl_header_title);
        helpButton = findViewById(R.id.tl_help_button);
        helpButton.setVisibility(View.GONE);
        int[] gradient_colors = {-11184811, Color.BLACK, -10066330};
        GradientDrawable header_bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradient_colors);
        header_bg.setStroke(density, Color.BLACK);
        headerTitle.setBackground(header_bg);
        GradientDrawable help_bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradient_colors);
        help_bg.setStroke(density, Color.BLACK);
        helpButton.setBackground(help_bg);
        helpButton.setTextColor(-4144960);
        // Light gradient shown while the help button is pressed.
        final GradientDrawable pressed_bg =
            new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-1, -1, -1});
        pressed_bg.setStroke(density, Color.BLACK);

        columnHeader = findViewById(R.id.tl_column_header);
        columnHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F / fontScale);
        // The column header spacing depends on the longer screen side; German uses a narrower
        // layout below 1000 px.
        int max_size = screenHeight;
        if (screenWidth > max_size)
            max_size = screenWidth;
        String header;
        if (language.equals("Deutsch")) {
            if (max_size < 1000)
                header = "         Datum             Start            Distanz            Zeit              Aufstieg";
            else
                header = "           Datum              Start            Distanz               Zeit                Aufstieg";
        }
        else
            header = "           Date               Start            Distance              Time                 Ascent";
        columnHeader.setText(header);

        loadingBar = findViewById(R.id.tl_loading_bar);
        loadingBar.setVisibility(View.INVISIBLE);
        localTab = findViewById(R.id.tl_local_tab);
        sTracksTab = findViewById(R.id.tl_stracks_tab);
        stravaTab = findViewById(R.id.tl_strava_tab);
        trashTab = findViewById(R.id.tl_trash_tab);
        syncButton = findViewById(R.id.tl_sync_button);
        filterButton = findViewById(R.id.tl_filter_button);
        importButton = findViewById(R.id.tl_import_button);
        uploadIcon = getIconDrawable(R.drawable.tracklist_upload);
        downloadIcon = getIconDrawable(R.drawable.tracklist_download);

        localTab.setText("Local");
        localTab.setBackgroundColor(Color.BLACK);
        localTab.setTextColor(localTabTextColor);
        sTracksTab.setText("sTracks");
        sTracksTab.setBackgroundColor(tabBgColor);
        // Tabs for accounts without credentials are hidden.
        if (stracksUser.equals("")) {
            sTracksTab.setTextColor(disabledTabTextColor);
            sTracksTab.setVisibility(View.GONE);
        }
        else {
            sTracksTab.setTextColor(sTracksTabTextColor);
            sTracksTab.setVisibility(View.VISIBLE);
        }
        stravaTab.setText("Strava");
        stravaTab.setBackgroundColor(tabBgColor);
        if (stravaAccessToken.equals("")) {
            stravaTab.setTextColor(disabledTabTextColor);
            stravaTab.setVisibility(View.GONE);
        }
        else {
            stravaTab.setTextColor(stravaTabTextColor);
            stravaTab.setVisibility(View.VISIBLE);
        }
        trashTab.setText("Trash");
        trashTab.setBackgroundColor(tabBgColor);
        trashTab.setTextColor(trashTabTextColor);

        // One listener serves every tab and button and acts only on ACTION_DOWN. It returns true
        // for every event, also while listReady is false, so touches are consumed and ignored
        // during a background reload.
        View.OnTouchListener button_listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                TextView button = (TextView) view;
                if (!listReady)
                    return true;

                int id = button.getId();
                // 0: help, 1-4: folder tabs, 5-7: action buttons
                int action = id == R.id.tl_local_tab ? 1 : 0;
                if (id == R.id.tl_stracks_tab)
                    action = 2;
                if (id == R.id.tl_strava_tab)
                    action = 3;
                if (id == R.id.tl_trash_tab)
                    action = 4;
                if (id == R.id.tl_sync_button)
                    action = 5;
                if (id == R.id.tl_filter_button)
                    action = 6;
                if (id == R.id.tl_import_button)
                    action = 7;

                int pressed_color = Color.rgb(32, 32, 128);
                if (event.getAction() != MotionEvent.ACTION_DOWN)
                    return true;

                // Action buttons and help with text get a pressed colour, and TextUpdateTask is
                // posted 750 ms later with the button.
                if ((action > 4 || action == 0) && button.getText().length() > 0) {
                    if (button.getId() == R.id.tl_help_button) {
                        button.setTextColor(Color.BLACK);
                        button.setBackground(pressed_bg);
                    }
                    else {
                        button.setTextColor(Color.WHITE);
                        button.setBackgroundColor(pressed_color);
                    }
                    uiHandler.postDelayed(new TextUpdateTask(this, button), 750L);
                }

                switch (action) {
                    case 0: {
                        // The help page gets a quarter of the screen width as its scale.
                        int scale = screenWidth / 4;
                        Intent help_intent = new Intent(TrackListActivity.this, WebViewActivity.class);
                        help_intent.putExtra("url", "file:///android_asset/help/track_list.html");
                        help_intent.putExtra("scale", scale);
                        startActivity(help_intent);
                        break;
                    }
                    case 1:
                        selectFolder(trackDir, true);
                        break;
                    case 2:
                        selectFolder(serverDir, true);
                        break;
                    case 3:
                        selectFolder(stravaDir, true);
                        break;
                    case 4:
                        selectFolder(trashDir, true);
                        break;
                    // Sync starts syncAll in the local and remote tabs; in the trash it restores
                    // the folder.
                    case 5:
                        if (currentDir != trackDir && currentDir != serverDir && currentDir != stravaDir)
                            restoreFolder(currentDir);
                        else
                            syncAll();
                        break;
                    // Filter: in the local and trash tabs, a dialog moves tracks shorter than a
                    // length or older than an age, or all of them, to the trash (in the trash it
                    // deletes them). The size filter is built but hidden. In the remote tabs the
                    // button opens the web page instead.
                    case 6: {
                        File folder = currentDir;
                        if (folder != serverDir && folder != stravaDir) {
                            DialogBuilder builder = new DialogBuilder(TrackListActivity.this, filter_tracks_title);
                            View layout = builder.inflateLayout(R.layout.tracklist_filter);
                            TextView message = layout.findViewById(R.id.tl_filter_message);
                            CheckBox size_box = layout.findViewById(R.id.tl_size_box);
                            builder.styleCheckBox(size_box);
                            size_box.setChecked(false);
                            size_box.setVisibility(View.GONE);
                            CheckBox length_box = layout.findViewById(R.id.tl_length_box);
                            builder.styleCheckBox(length_box);
                            length_box.setChecked(true);
                            CheckBox age_box = layout.findViewById(R.id.tl_age_box);
                            builder.styleCheckBox(age_box);
                            age_box.setChecked(false);
                            CheckBox all_box = layout.findViewById(R.id.tl_all_box);
                            builder.styleCheckBox(all_box);
                            all_box.setText(remove_all_label);
                            all_box.setTextSize(17.0F);
                            all_box.setChecked(false);

                            IntegerPicker size_picker = layout.findViewById(R.id.tl_size_picker);
                            size_picker.setLabel(smaller_than_label);
                            size_picker.setMin(1);
                            size_picker.setMax(99);
                            size_picker.setValue(25);
                            size_picker.setUnit("kb");
                            size_picker.setVisibility(View.GONE);

                            IntegerPicker length_picker = layout.findViewById(R.id.tl_length_picker);
                            length_picker.setLabel(shorter_than_label);
                            length_picker.setMin(1);
                            length_picker.setMax(99);
                            // Defaults: shorter than 5 km, older than 30.
                            length_picker.setValue(5);
                            length_picker.setUnit("km");

                            IntegerPicker age_picker = layout.findViewById(R.id.tl_age_picker);
                            age_picker.setLabel(older_than_label);
                            age_picker.setMin(1);
                            age_picker.setMax(90);
                            age_picker.setValue(30);
                            age_picker.setUnit("T.");

                            String title = filter_tracks_title;
                            builder.setTitle(folder != trackDir ? title + "  (" + folder.getName() + ")" : title);
                            if (currentDir != trashDir)
                                message.setText("\n" + move_to_trash_label + if_label + "\n");
                            else
                                message.setText("\n" + delete_permanently_label + if_label + "\n");
                            // FilterConfirmListener receives every picker and box.
                            builder.setPositiveButton("OK", new FilterConfirmListener(TrackListActivity.this,
                                size_picker, length_picker, age_picker, all_box, size_box, length_box, age_box));
                            builder.setNegativeButton("Cancel", null);
                            builder.show();
                            break;
                        }
                        if (folder == serverDir) {
                            openUrl(webUrl + "/biking/" + stracksUser);
                            break;
                        }
                        if (folder == stravaDir)
                            openUrl("http://www.strava.com");
                        break;
                    }
                    // Import: in the local tab it opens the file picker at the saved or default
                    // import folder, limited to the five extensions onActivityResult handles. The
                    // remote tabs refetch their listing, and the trash is cleared through
                    // clearFolder.
                    case 7: {
                        File folder = currentDir;
                        if (folder == trackDir) {
                            File import_dir = defaultImportDir;
                            String import_path = prefs.getString("import_tracks_directory", null);
                            if (import_path != null)
                                import_dir = new File(import_path);
                            Intent picker_intent = new Intent(appContext, FileExplorerActivity.class);
                            if (sdExternalDir != null)
                                picker_intent.putExtra("sd_external_path", sdExternalDir.getPath());
                            picker_intent.putExtra("file_path", import_dir.getPath());
                            ArrayList<String> extensions = new ArrayList<>();
                            extensions.add(".fit");
                            extensions.add(".gpx");
                            extensions.add(".gps");
                            extensions.add(".txt");
                            extensions.add(".osm");
                            picker_intent.putExtra("file_extensions", extensions);
                            // Request code 1 is the one onActivityResult acts on.
                            startActivityForResult(picker_intent, 1);
                            break;
                        }
                        if (folder == serverDir) {
                            reloadList(1, false);
                            break;
                        }
                        if (folder == stravaDir) {
                            reloadList(2, false);
                            break;
                        }
                        clearFolder(folder);
                        break;
                    }
                    default:
                        break;
                }
                return true;
            }
        };
        localTab.setOnTouchListener(button_listener);
        sTracksTab.setOnTouchListener(button_listener);
        stravaTab.setOnTouchListener(button_listener);
        trashTab.setOnTouchListener(button_listener);
        syncButton.setOnTouchListener(button_listener);
        filterButton.setOnTouchListener(button_listener);
        importButton.setOnTouchListener(button_listener);
        helpButton.setOnTouchListener(button_listener);

        trackFiles = new ArrayList<>();
        trackLabels = new ArrayList<>();
        serverFiles = new ArrayList<>();
        serverLabels = new ArrayList<>();
        stravaFiles = new ArrayList<>();
        stravaLabels = new ArrayList<>();
        // The adapter wraps trackFiles itself, so that list must only be modified in place.
        listAdapter = new TrackListAdapter(this, trackFiles);
        trackList.setAdapter(listAdapter);
        helpButton.setVisibility(showHelp ? View.VISIBLE : View.GONE);

        // Static defaults shared by every DialogBuilder created afterwards.
        DialogBuilder.defaultStyle = dialogStyle;
        DialogBuilder.setDefaultIcon(R.drawable.dialog_icon);

        // All working folders sit beside trackDir in its parent.
        defaultImportDir = trackDir.getParentFile();
        coursesDir = new File(defaultImportDir, "Courses");
        exportDir = new File(defaultImportDir, "export");
        tmpDir = new File(defaultImportDir, "tmp");
        logDir = new File(defaultImportDir, "log");
        File log_file = new File(logDir, "tracklist_log.txt");
        try {
            // The log is overwritten on each start; if it cannot be opened, the writer stays null.
            logWriter = new BufferedWriter(new FileWriter(log_file, false));
        } catch (Exception ignored) { }

        logDebug("");
        logDebug("");
        logDebug("TrackListActivity");
        logDebug("-----------------");
        logDebug("");
        logDebug("stracks_user = " + stracksUser);
        logDebug("");
        logDebug("strava_user = " + stravaUser);
        // Tokens are logged only as *** or empty.
        logDebug("strava_access_token = " + (stravaAccessToken.equals("") ? "" : "***"));
        logDebug("strava_refresh_token = " + (stravaRefreshToken.equals("") ? "" : "***"));
        logDebug("");
        logDebug("track_dir = " + trackDir);
        logDebug("current_track = " + currentTrackName);
        logDebug("");
        logDebug("upload_path = " + uploadPath);
        if (uploadFile != null)
            logDebug("upload_file = " + uploadFile.getPath());
        else
            logDebug("upload_file = null");
        logDebug("upload_mask = " + uploadMask);
        logDebug("upload_name = " + uploadName);
        logDebug("upload_description = " + uploadDescription);
        logDebug("");
        logDebug("import_path = " + importPath);
        if (importFile != null)
            logDebug("import_file = " + importFile.getPath());
        else
            logDebug("import_file = null");

        // German replaces the menus and labels. The menu arrays keep their order, so item indexes
        // stay the same.
        if (language.equals("Deutsch")) {
            fileMenuItems = fileMenuItemsDe;
            courseMenuItems = courseMenuItemsDe;
            trashMenuItems = trashMenuItemsDe;
            trashFileMenuItems = trashFileMenuItemsDe;
            serverMenuItems = serverMenuItemsDe;
            stravaMenuItems = stravaMenuItemsDe;
            cancel_label = "Abbrechen";
            restore_label = "Wiederherstellen";
            delete_label = "L\u00f6schen";
            delete_track_title = "Track l\u00f6schen";
            continue_label = "Weiter";
            edit_label = "Bearbeiten";
            download_label = "Herunterladen";
            upload_label = "Hochladen";
            uploaded_label = "hochgeladen";
            if_label = ", wenn";
            smaller_than_label = " kleiner als";
            shorter_than_label = " k\u00fcrzer als";
            older_than_label = " \u00e4lter als";
            remove_all_label = " alle entfernen";
            filter_tracks_title = "Tracks filtern";
            move_to_trash_label = "In den Papierkorb werfen";
            move_all_to_trash_msg = "Alle Tracks in den Papierkorb verschieben";
            delete_permanently_label = "Permanent l\u00f6schen";
            delete_all_permanently_msg = "Alle Tracks permanent l\u00f6schen";
            empty_trash_label = "Papierkorb leeren";
            restore_all_msg = "Alle Tracks wiederherstellen.";
            nothing_to_do_msg = "Nichts zu tun.";
            course_label = "Route";
            courses_label = "Routen";
            ascent_label = "Aufstieg";
            description_label = "Beschreibung";
            distance_label = "Distanz";
            load_and_continue_label = "Track laden & fortsetzen";
            load_course_label = "Route laden";
            load_course_as_label = "Route laden als";
            login_required_msg = "Anmeldung erforderlich";
            login_now_label = "Anmelden";
            loading_data_msg = "Lade Daten ... ";
            active_recording_msg = "Laufende Aufzeichnung";
            import_label = "Importieren";
            import_course_label = "Route importieren";
            import_track_label = "Track importieren";
            full_version_only_msg = "nur in sTracks Voll-Version verf\u00fcgbar.";
        }

        // Courses have no date or start column, so those headings become Name and blanks.
        if (coursesMode)
            columnHeader.setText(header.replace("Datum", "Name ").replace("Date ", "Name ").replace("Start", "     "));

        // Developer extras in edition 0: Playback and Open File after the track entries (indexes 7
        // and 8), and Open File after the course entries (index 5, which becomes case 15).
        if (sTracksRoot.edition == 0 && developerMode) {
            int length = fileMenuItems.length;
            String[] items = new String[length + 2];
            for (int i = 0; i < length; i++)
                items[i] = fileMenuItems[i];
            items[length] = "Playback";
            items[length + 1] = "Open File";
            fileMenuItems = items;
            int course_length = courseMenuItems.length;
            String[] course_items = new String[course_length + 1];
            for (int i = 0; i < course_length; i++)
                course_items[i] = courseMenuItems[i];
            course_items[course_length] = "Open File";
            courseMenuItems = course_items;
        }

        // The four tab folders must exist as objects before selectFolder, because currentDir is
        // compared with them by reference.
        trashDir = new File(trackDir, "Trash");
        stravaDir = new File(trackDir, "Strava");
        serverDir = new File(trackDir, "Server");

        // Login messages become error dialogs and request logs go to logDebug.
        session = new AuthRequest(this, null, appVersion) {
            @Override
            public void onLoginMessage(String msg) {
                showErrorDialog("sTracks Login", msg);
            }

            @Override
            public void onLog(String msg) {
                logDebug(msg);
            }
        };
        session.setHost(serverHost);
        session.setPort(serverPort);
        session.setUser(stracksUser);
        session.setPassword(password);
        session.setTimeout(requestTimeoutMs);

        // Selects without reloading, because the branch below starts the first load or the upload.
        selectFolder(trackDir, false);

        // A caller-given upload runs instead of the first listing. Without one, reloadList(3)
        // fetches both remote listings.
        if (uploadFile != null) {
            if (uploadMask == 1)
                uploadTrack(uploadFile, false, true);
            if (uploadMask == 2)
                uploadFitFile(uploadFile, true);
            else if (uploadMask == 3)
                uploadTrack(uploadFile, true, false);
        }
        else
            reloadList(3, false);

        if (!currentTrackName.equals("")) {
            // keep the label of the active recording up to date
            TimerTask refresh_task = new ListRefresher() {
                @Override
                public void run() {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only row 0 of the local tab is rewritten, with the size label, so
                            // the growing file shows up in the list.
                            if (currentDir == trackDir && trackFiles.size() > 0) {
                                File file = trackFiles.get(0);
                                String label = buildTrackLabel(file, false);
                                trackLabels.set(0, label);
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            };
            // The first run is after 5 s and then once per second. It runs on the Timer's own
            // thread, so the row is read and redrawn on the UI thread, where loadTrackList
            // rebuilds the lists. onDestroy cancels the timer.
            refreshTimer = new Timer();
            refreshTimer.schedule(refresh_task, 5000L, 1000L);
        }

        // Tap and long press both open the item menu for the row.
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = (File) trackList.getItemAtPosition(position);
                showItemMenu(file, position);
            }
        });
        trackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                File file = (File) trackList.getItemAtPosition(position);
                showItemMenu(file, position);
                return true;
            }
        });

        // A file passed for import starts its conversion once the screen is set up.
        if (importFile != null) {
            if (importFile.getName().endsWith(".fit"))
                importFitFile(importFile);
            if (importFile.getName().endsWith(".gpx"))
                importGpxFile(importFile);
        }
    }

    @Override
    public void onDestroy() {
        logDebug("onDestroy");
        // The timer is cancelled and pending posts are dropped, so nothing touches the views after
        // destroy; the log is closed last.
        if (refreshTimer != null)
            refreshTimer.cancel();
        if (uiHandler != null)
            uiHandler.removeCallbacksAndMessages(null);
        try {
            if (logWriter != null)
                logWriter.close();
        } catch (Exception ignored) { }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        logDebug("onResume");
        super.onResume();
    }

    /**
     * Strava FIT upload without the dialog. The name and description come from the track label
     * split at its first colon; otherwise the display name and the raw label are used.
     */
    public void uploadFitFile(File track_file, boolean exit_show) {
        String name = trackDisplayName(track_file);
        String desc = new TrackFile(track_file).getLabel();
        if (desc != null) {
            int pos = desc.indexOf(":");
            if (pos != -1) {
                name = desc.substring(0, pos);
                desc = desc.substring(pos + 1);
            }
        }
        uploadToStravaAsync(track_file, name, desc, "fit", exit_show);
    }

    /**
     * Compares two names after removing .trk, .stracks and .strava wherever they occur, so "A.trk"
     * and "A.strava" match.
     */
    boolean sameTrackName(String n1, String n2) {
        n1 = n1.replace(".trk", "").replace(".stracks", "").replace(".strava", "");
        n2 = n2.replace(".trk", "").replace(".stracks", "").replace(".strava", "");
        return n1.equals(n2);
    }

    /**
     * Collects what is missing where. In the local tab a row goes to the server list unless its
     * status is 1 or 3, and to the Strava list unless it is 2 or 3; lists for accounts without
     * credentials are emptied. When both lists remain, a chooser asks which service to use. In the
     * remote tabs every entry not marked as local is offered for download.
     */
    public void syncAll() {
        int accounts = 0;
        if (!this.stracksUser.equals(""))
            accounts += 1;
        if (!this.stravaAccessToken.equals(""))
            accounts += 1;
        if (accounts == 0)
            return;

        final ArrayList<File> sTracksFiles = new ArrayList<>();
        final ArrayList<File> stravaUploads = new ArrayList<>();

        for (int i = 0; i < this.trackFiles.size(); i++) {
            File file = this.trackFiles.get(i);
            if (this.currentDir == this.trackDir) {
                if (this.trackStatus[i] != 3) {
                    if (this.trackStatus[i] != 1)
                        sTracksFiles.add(file);
                    if (this.trackStatus[i] != 2)
                        stravaUploads.add(file);
                }
            }
            else if (this.trackStatus[i] != 1)
                sTracksFiles.add(file);
        }

        if (this.currentDir != this.trackDir) {
            showSelectionDialog(sTracksFiles, "");
            return;
        }

        if (this.stracksUser.equals(""))
            sTracksFiles.clear();
        if (this.stravaAccessToken.equals(""))
            stravaUploads.clear();

        int stracks_count = sTracksFiles.size();
        int strava_count = stravaUploads.size();

        if (stracks_count > 0 && strava_count > 0) {
            final DialogBuilder dialog = new DialogBuilder(this, this.upload_label);
            // For example, one track gives "sTracks  (1 Track)" and three give "sTracks  (3
            // Tracks)".
            String[] items = {
                formatLocale("sTracks  (%d Track", stracks_count) + (stracks_count != 1 ? "s)" : ")"),
                formatLocale("Strava  (%d Track", strava_count) + (strava_count == 1 ? ")" : "s)")
            };
            dialog.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (which == 0)
                        showSelectionDialog(sTracksFiles, "sTracks");
                    if (which == 1)
                        showSelectionDialog(stravaUploads, "Strava");
                    dialog.dismiss();
                }
            });
            dialog.show();
            return;
        }
        if (stracks_count > 0) {
            showSelectionDialog(sTracksFiles, "sTracks");
            return;
        }
        if (strava_count > 0)
            showSelectionDialog(stravaUploads, "Strava");
    }

    /**
     * Lists the candidates as check boxes with only the first one ticked. OK passes the ticked
     * files on: to a server upload, to a Strava FIT upload of the first ticked file only, or to a
     * download in the remote tabs. An empty list shows the nothing-to-do message.
     */
    public void showSelectionDialog(final ArrayList<File> files, final String provider) {
        String title;
        if (this.currentDir == this.trackDir)
            title = provider + " Upload";
        else
            title = "Sync";
        if (this.currentDir == this.serverDir)
            title = "sTracks Download";
        if (this.currentDir == this.stravaDir)
            title = "Strava Download";
        DialogBuilder dialog = new DialogBuilder(this, title);
        dialog.setTitle(title);

        final int n = files.size();
        if (n == 0) {
            dialog.setMessage(this.nothing_to_do_msg);
            dialog.setPositiveButton(continue_label, null);
            dialog.show();
            return;
        }

        final CheckBox[] boxes = new CheckBox[n];
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < n; i++) {
            File track_file = files.get(i);
            boxes[i] = dialog.addCheckBox();
            boxes[i].setText("  " + trackDisplayName(track_file));
            boxes[i].setChecked(i == 0);
            list.addView(boxes[i]);
            // Margins are set after addView, once the box has LinearLayout parameters.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) boxes[i].getLayoutParams();
            lp.topMargin = dpToPx(2.0F);
            lp.leftMargin = dpToPx(10.0F);
        }
        dialog.setView(list);
        dialog.setPositiveButton(ok_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int whichButton) {
                ArrayList<File> selected = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    if (boxes[i].isChecked())
                        selected.add(files.get(i));
                }
                if (selected.size() == 0)
                    return;

                if (currentDir == trackDir) {
                    if (provider.equals("sTracks"))
                        uploadAll(selected, false, false);
                    if (provider.equals("Strava")) {
                        File file = selected.get(0);
                        String name = trackDisplayName(file);
                        uploadToStravaAsync(file, name, "", "fit", false);
                    }
                }
                if (currentDir == serverDir)
                    downloadTracks(selected, "sTracks");
                if (currentDir == stravaDir)
                    downloadTracks(selected, "Strava");
            }
        });
        dialog.setNegativeButton(cancel_label, null);
        dialog.show();
    }

    /**
     * Shows the details of a track. A null file means a remote entry: it is fetched into tmpDir
     * under track_name with ':' and ' ' replaced by '-' plus .trk, and deleted again if the dialog
     * is cancelled. The text is built on a worker while a loading dialog is shown.
     */
    public void showTrackDetails(File file, final String track_name) {
        final boolean file_new = file == null;
        boolean active_track;
        if (file_new) {
            String file_name = track_name.replaceAll(":", "-").replaceAll(" ", "-");
            file = new File(this.tmpDir, file_name + ".trk");
            active_track = false;
        }
        else
            active_track = file.getName().equals(this.currentTrackName);

        final String name = trackDisplayName(file);
        if (active_track) {
            showErrorDialog(name, this.active_recording_msg);
            return;
        }

        // Reads the file once before the dialog appears; onEnd does nothing.
        new TrackFile(file) {
            @Override
            public void onEnd() {
            }
        }.read();

        final DialogBuilder builder = new DialogBuilder(this, name);
        builder.setScrollable(false);
        View layout = builder.inflateLayout(R.layout.tracklist_details);
        final TextView details = layout.findViewById(R.id.tl_details);
        details.setTypeface(Typeface.MONOSPACE);
        details.setTextSize(17.0F);

        final BusyDialog loading_dialog = new BusyDialog(this);
        loading_dialog.setProgressStyle(0);
        loading_dialog.setIcon(downloadIcon);
        loading_dialog.setMessage(HtmlUtil.fromHtml("<big>" + this.loading_data_msg + "</big>").toString());

        final File f_track_file = file;
        new TrackInfoTask(details, loading_dialog) {
            @Override
            public void execute() {
                // DetailsProgressUpdate is posted with 0 at the start and with 1 when the download
                // fails.
                uiHandler.post(new DetailsProgressUpdate(this, 0));

                if (file_new) {
                    boolean status;
                    if (currentDir == stravaDir) {
                        String id = findStravaId(track_name);
                        final String msg = HtmlUtil.fromHtml("<big><b>Lade Daten</b><br>id = " + id + "</big>").toString();
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                loading_dialog.setMessage(msg);
                            }
                        });
                        status = downloadStrava(TrackListActivity.this, track_name, f_track_file);
                    }
                    else
                        status = downloadTrack(f_track_file, track_name, "trk", null);
                    if (!status) {
                        uiHandler.post(new DetailsProgressUpdate(this, 1));
                        dismissDialog(TrackListActivity.this, loading_dialog);
                        return;
                    }
                }

                TrackFile track_file = new TrackInfoReader(this, f_track_file);

                // The source holds up to three labels joined with '@'. The loop splits off at most
                // three, and missing ones stay null and print as null.
                String path = track_file.getSource();
                String label_arr[] = new String[3];
                if (path != null) {
                    int ndx = 0;
                    while (!path.equals("") && ndx < 3) {
                        int at = path.indexOf("@");
                        if (at == -1) {
                            label_arr[ndx] = path;
                            path = "";
                            ndx++;
                            continue;
                        }
                        label_arr[ndx] = path.substring(0, at);
                        path = path.substring(at + 1);
                        ndx++;
                    }
                }

                String user_label = track_file.getLabel();
                String desc = track_file.getDescription();

                SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat time_format = new SimpleDateFormat("HH:mm:ss");

                String track_title = name;

                long start_time = 0L;
                long end_time = 0L;
                int total_time = 0;
                double dist = 0.0;
                double max_speed = 0.0;
                int break_time = 0;
                double ascent = 0.0;
                float avg_hrate = 0.0F;
                float max_hrate = 0.0F;
                float avg_power = 0.0F;
                float max_power = 0.0F;
                int points = 0;
                int laps = 0;
                String misc = null;

                if (desc != null) {
                    String[] parts = desc.split(";");
                    for (int j = 0; j < parts.length; j++) {
                        String part = parts[j].trim().replace(",", ".");
                        try {
                            if (part.startsWith("start="))
                                start_time = Long.parseLong(part.substring(6));
                            if (part.startsWith("end="))
                                end_time = Long.parseLong(part.substring(4));
                            if (part.startsWith("dist="))
                                dist = Float.parseFloat(part.substring(5));
                            if (part.startsWith("ascent="))
                                ascent = Float.parseFloat(part.substring(7));
                            if (part.startsWith("time="))
                                total_time = Integer.parseInt(part.substring(5));
                            if (part.startsWith("breaks="))
                                break_time = Integer.parseInt(part.substring(7));
                            if (part.startsWith("maxspeed="))
                                max_speed = Float.parseFloat(part.substring(9));
                            if (part.startsWith("avghrate="))
                                avg_hrate = Float.parseFloat(part.substring(9));
                            if (part.startsWith("maxhrate="))
                                max_hrate = Float.parseFloat(part.substring(9));
                            if (part.startsWith("avgpower="))
                                avg_power = Float.parseFloat(part.substring(9));
                            if (part.startsWith("maxpower="))
                                max_power = Float.parseFloat(part.substring(9));
                            if (part.startsWith("points="))
                                points = Integer.parseInt(part.substring(7));
                            if (part.startsWith("laps="))
                                laps = Integer.parseInt(part.substring(5));
                            if (part.startsWith("misc="))
                                misc = part.substring(5);
                        }
                        catch (NumberFormatException e) {
                            logDebug(e.toString());
                        }
                    }
                }
                if (laps == 0)
                    laps = 1;

                // avg_speed is in m/s, and ×3.6 gives km/h; e.g. 20,000 m in 3,600 s is 5.56 m/s,
                // shown as 20.0 km/h.
                double avg_speed = 0.0;
                if (total_time > 0)
                    avg_speed = dist / total_time;

                if (user_label != null) {
                    int pos = user_label.indexOf(":");
                    if (pos != -1) {
                        track_title = user_label.substring(0, pos);
                        user_label = user_label.substring(pos + 1);
                    }
                }

                String text = "";
                text = text + "Name:     " + track_title + "\n";
                text = text + "Text:     " + user_label + "\n";
                text = text + "Label1:   " + label_arr[0] + "\n";
                text = text + "Label2:   " + label_arr[1] + "\n";
                text = text + "Label3:   " + label_arr[2] + "\n";

                // Start and end are seconds since the epoch, hence ×1000 for Date.
                Date date = new Date(start_time * 1000L);
                text = text + "Datum:    " + date_format.format(date) + "\n";
                text = text + "Start:    " + time_format.format(date) + "\n";
                Date end_date = new Date(end_time * 1000L);
                text = text + "Ende:     " + time_format.format(end_date) + "\n";

                // Times print as hh:mm:ss without rounding, e.g. 5,430 s gives 01:30:30.
                int hours = total_time / 3600;
                int rest = total_time - hours * 3600;
                int minutes = rest / 60;
                text = text + "Zeit:     " + formatLocale("%02d:%02d:%02d", hours, minutes, rest - minutes * 60) + "\n";
                hours = break_time / 3600;
                rest = break_time - hours * 3600;
                minutes = rest / 60;
                text = text + "Pausen:   " + formatLocale("%02d:%02d:%02d", hours, minutes, rest - minutes * 60) + "\n";
                text = text + "Distanz:  " + formatLocale("%.2f km", dist / 1000.0) + "\n";
                text = text + "Aufstieg: " + formatLocale("%.0f m", ascent) + "\n";
                text = text + "Avg-Spd:  " + formatLocale("%.1f km/h", avg_speed * 3.6) + "\n";
                text = text + "Max-Spd:  " + formatLocale("%.1f km/h", max_speed * 3.6) + "\n";
                if (avg_hrate > 0.0F)
                    text = text + "Avg-Hrt:  " + formatLocale("%3.0f bpm", avg_hrate) + "\n";
                if (max_hrate > 0.0F)
                    text = text + "Max-Hrt:  " + formatLocale("%3.0f bpm", max_hrate) + "\n";
                if (avg_power > 0.0F)
                    text = text + "Avg-Pwr:  " + formatLocale("%3.0f Watt", avg_power) + "\n";
                if (max_power > 0.0F)
                    text = text + "Max-Pwr:  " + formatLocale("%3.0f Watt", max_power) + "\n";
                text = text + "Laps:     " + formatLocale("%d", laps) + "\n";
                text = text + "Punkte:   " + formatLocale("%d", points) + "\n";
                text = text + "\n";
                if (misc != null)
                    text = text + misc;

                uiHandler.post(new TextUpdateTask(this, text));

                // 1.5 s pause before the loading dialog closes.
                try { Thread.sleep(1500); }
                catch (InterruptedException ignored) { }

                dismissDialog(TrackListActivity.this, loading_dialog);
            }
        }.start();

        // Remote details offer Download, which keeps the fetched file by moving it into trackDir,
        // but only once the details text is filled. Local details offer Edit.
        if (!active_track) {
            if (file_new) {
                builder.setNegativeButton(this.download_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (details.getText().toString().equals(""))
                            return;
                        moveFile(TrackListActivity.this, f_track_file, trackDir);
                        reloadList(0, false);
                        builder.dismiss();
                    }
                });
            }
            else {
                builder.setNegativeButton(edit_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        editTrack(f_track_file, null);
                        builder.dismiss();
                    }
                });
            }
        }

        builder.setPositiveButton(this.ok_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                builder.dismiss();
            }
        });
        // Cancelling discards a fetched remote file.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (file_new)
                    f_track_file.delete();
                builder.dismiss();
            }
        });
        builder.showPersistent();
    }

    /**
     * Edits the labels, name, description, distance and ascent of a track. A non-null label means
     * import mode: its text before '(' becomes the proposed name, and the label and description
     * fields are hidden. In that mode OK renames the file into trackDir and cancel deletes it.
     */
    public void editTrack(final File file, String label) {
        String track_name = label;
        if (label != null) {
            int j = label.indexOf("(");
            if (j != -1)
                track_name = label.substring(0, j).trim();
        }
        final String import_name = track_name;
        String display_name;
        if (import_name != null)
            display_name = import_name;
        else
            display_name = trackDisplayName(file);

        String label_arr[] = new String[3];
        String desc = "";
        label_arr[0] = "";
        label_arr[1] = "";
        label_arr[2] = "";

        TrackFile track_file = new TrackFile(file) {
            @Override
            public void onError(String reason, String errmsg) {
                logDebug(errmsg);
            }
        };

        // Up to three '@'-separated labels prefill the label fields.
        String path = track_file.getSource();
        if (path != null) {
            String source_labels[] = path.split("@");
            for (int i = 0; i < source_labels.length && i < 3; i++)
                label_arr[i] = source_labels[i];
        }

        String track_desc = track_file.getDescription();
        String text = track_file.getLabel();
        int pos;
        String name;
        if (text != null && (pos = text.indexOf(":")) != -1) {
            name = text.substring(0, pos);
            text = text.substring(pos + 1);
        }
        else
            name = display_name;

        double old_dist = 0.0;
        double old_ascent;
        // ascent and dist are taken out of the description for editing. Every other entry is kept
        // in desc and written back unchanged, ahead of the new ascent and dist.
        if (track_desc != null) {
            String[] parts = track_desc.split(";");
            old_ascent = 0.0;
            for (int j = 0; j < parts.length; j++) {
                String part = parts[j].trim().replace(",", ".");
                if (part.startsWith("ascent="))
                    old_ascent = Float.parseFloat(part.substring(7));
                else if (part.startsWith("dist="))
                    old_dist = Float.parseFloat(part.substring(5));
                else
                    desc = desc + parts[j] + ";";
            }
        }
        else {
            desc = "";
            old_ascent = 0.0;
        }

        String dialog_title = import_name != null ? (this.coursesMode ? this.import_course_label : this.import_track_label)
                                                  : display_name;
        final DialogBuilder dialog = new DialogBuilder(this, dialog_title);
        View dialog_layout = dialog.inflateLayout(R.layout.tracklist_edit);
        TextView text_label = dialog_layout.findViewById(R.id.tl_text_label);
        text_label.setFocusableInTouchMode(true);
        text_label.requestFocus();
        final EditText label1 = dialog_layout.findViewById(R.id.tl_label1);
        label1.setText(label_arr[0]);
        ImageButton label1_button = dialog_layout.findViewById(R.id.tl_label1_button);
        label1_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLabelPicker(TrackListActivity.this, "Label 1", label1, 1);
            }
        });
        final EditText label2 = dialog_layout.findViewById(R.id.tl_label2);
        label2.setText(label_arr[1]);
        ImageButton label2_button = dialog_layout.findViewById(R.id.tl_label2_button);
        final String f_desc = desc;
        label2_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLabelPicker(TrackListActivity.this, "Label 2", label2, 2);
            }
        });
        final EditText label3 = dialog_layout.findViewById(R.id.tl_label3);
        label3.setText(label_arr[2]);
        ImageButton label3_button = dialog_layout.findViewById(R.id.tl_label3_button);
        label3_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLabelPicker(TrackListActivity.this, "Label 3", label3, 3);
            }
        });
        ((TextView) dialog_layout.findViewById(R.id.tl_distance_caption)).setText(this.distance_label);
        final EditText dist = dialog_layout.findViewById(R.id.tl_distance);
        // Distance is stored in metres and edited in km with one decimal, e.g. 42195 shows as
        // 42.2.
        dist.setText(formatLocale("%.1f", old_dist / 1000.0));
        ((TextView) dialog_layout.findViewById(R.id.tl_ascent_caption)).setText(this.ascent_label);
        final EditText ascent = dialog_layout.findViewById(R.id.tl_ascent);
        ascent.setText(formatLocale("%.0f", old_ascent));
        TextView description_text = dialog_layout.findViewById(R.id.tl_description_caption);
        description_text.setText(this.description_label);
        final EditText description = dialog_layout.findViewById(R.id.tl_description);
        description.setText(text);
        ((TextView) dialog_layout.findViewById(R.id.tl_name_caption)).setText("Name");
        final EditText name_input = dialog_layout.findViewById(R.id.tl_name);
        name_input.setText(name);

        if (import_name != null) {
            text_label.setVisibility(View.GONE);
            description_text.setVisibility(View.GONE);
            label1.setVisibility(View.GONE);
            label2.setVisibility(View.GONE);
            label3.setVisibility(View.GONE);
            description.setVisibility(View.GONE);
            label1_button.setVisibility(View.GONE);
            label2_button.setVisibility(View.GONE);
            label3_button.setVisibility(View.GONE);
            name_input.setSelection(name.length());
            name_input.requestFocus();
        }

        String ok_lbl = import_name != null ? import_label : ok_label;
        DialogInterface.OnClickListener doSave = new SaveTrackListener() {
            @Override
            public void onClick(DialogInterface dlg, int whichButton) {
                // Distance is entered in km and stored in metres, so "12.5" or "12,5" becomes
                // 12500.0. An empty field counts as 0.
                String dist_text = dist.getText().toString().trim().replace(",", ".");
                String ascent_text = ascent.getText().toString().trim().replace(",", ".");
                double new_dist = dist_text.equals("") ? 0.0 : Float.parseFloat(dist_text) * 1000.0F;
                double new_ascent = ascent_text.equals("") ? 0.0 : Float.parseFloat(ascent_text);

                // The text null in a label field counts as empty.
                String new_label1 = label1.getText().toString().trim();
                if (new_label1.equals("null"))
                    new_label1 = "";
                String new_label2 = label2.getText().toString().trim();
                if (new_label2.equals("null"))
                    new_label2 = "";
                String new_label3 = label3.getText().toString().trim();
                if (new_label3.equals("null"))
                    new_label3 = "";

                // Labels are joined with '@' in order, leaving out empty second and third labels.
                String new_source = new_label1;
                if (!new_label2.equals(""))
                    new_source = new_source + "@" + new_label2;
                if (!new_label3.equals(""))
                    new_source = new_source + "@" + new_label3;

                String new_name = name_input.getText().toString().trim();
                String new_text = description.getText().toString().trim();
                // Stored as "name:text", the form split at the first colon elsewhere; an empty
                // name stores the text alone.
                String new_desc = !new_name.equals("") ? new_name + ":" + new_text : new_text;

                // The kept description entries are followed by the edited values, e.g.
                // ascent=500.0;dist=12500.0;.
                new TrackInfoReader(this, file).writeLabel(new_source, new_desc,
                    f_desc + formatLocale("ascent=%.1f;", new_ascent)
                           + formatLocale("dist=%.1f;", new_dist));

                // most recently used labels come first
                if (!new_label1.equals("") && !(trackLabels1 + "@").startsWith(new_label1 + "@")) {
                    // A label not already first is removed from its later position and put in
                    // front. For example, history B@A@C with label A gives B@C and then A@B@C.
                    // Pattern.quote matches the label literally, and the lookahead keeps it from
                    // matching a longer label that begins the same way.
                    trackLabels1 = trackLabels1.replaceAll("@" + Pattern.quote(new_label1) + "(?=@|$)", "");
                    if (trackLabels1.equals(""))
                        trackLabels1 = new_label1;
                    else
                        trackLabels1 = new_label1 + "@" + trackLabels1;
                }
                if (!new_label2.equals("") && !(trackLabels2 + "@").startsWith(new_label2 + "@")) {
                    trackLabels2 = trackLabels2.replaceAll("@" + Pattern.quote(new_label2) + "(?=@|$)", "");
                    if (trackLabels2.equals(""))
                        trackLabels2 = new_label2;
                    else
                        trackLabels2 = new_label2 + "@" + trackLabels2;
                }
                if (!new_label3.equals("") && !(trackLabels3 + "@").startsWith(new_label3 + "@")) {
                    trackLabels3 = trackLabels3.replaceAll("@" + Pattern.quote(new_label3) + "(?=@|$)", "");
                    if (trackLabels3.equals(""))
                        trackLabels3 = new_label3;
                    else
                        trackLabels3 = new_label3 + "@" + trackLabels3;
                }

                // The histories are saved at once, so the next edit offers them.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("track_labels1", trackLabels1);
                editor.putString("track_labels2", trackLabels2);
                editor.putString("track_labels3", trackLabels3);
                editor.commit();

                // The import becomes a named track in trackDir and is selected, so its row is
                // highlighted after the reload.
                if (import_name != null) {
                    File new_file = new File(trackDir, new_name + ".trk");
                    file.renameTo(new_file);
                    selectedTrack = new_file;
                }

                reloadList(0, false);
                dialog.dismiss();
            }
        };

        dialog.setPositiveButton(ok_lbl, doSave);
        dialog.setNegativeButton(cancel_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int whichButton) {
                // In import mode cancel deletes the temporary file.
                if (import_name != null) {
                    file.delete();
                    selectedTrack = null;
                }
                reloadList(0, false);
                dialog.dismiss();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (import_name != null) {
                    file.delete();
                    selectedTrack = null;
                }
                reloadList(0, false);
                dialog.dismiss();
            }
        });
        // Imports use show, edits use showPersistent.
        if (import_name != null)
            dialog.show();
        else
            dialog.showPersistent();
    }

    /**
     * Opens the URL in an external app through ACTION_VIEW.
     */
    public void openUrl(String url) {
        logDebug("WebView url = " + url);
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setData(Uri.parse(url));
        startActivity(openIntent);
    }

    /** Refreshes the row of the active recording. */
    abstract class ListRefresher extends TimerTask {
        final TrackListActivity outer = TrackListActivity.this;
    }

    /** The Strava upload, whose progress goes to the shared progress dialog. */
    class StravaUploadTask extends BackgroundTask {
        final TrackListActivity owner = TrackListActivity.this;
    }

    /** The download of remote tracks, whose progress goes to the shared progress dialog. */
    class TrackDownloadTask extends BackgroundTask {
        final TrackListActivity owner = TrackListActivity.this;
    }

    /** Reads a track for the details dialog, after downloading a remote one. */
    class TrackInfoTask extends BackgroundTask {
        final TrackListActivity outer = TrackListActivity.this;
        final TextView details;
        final BusyDialog loadingDialog;

        TrackInfoTask(TextView details, BusyDialog loadingDialog) {
            this.details = details;
            this.loadingDialog = loadingDialog;
        }
    }

    /** Saves what the edit dialog holds into the track. */
    abstract class SaveTrackListener implements DialogInterface.OnClickListener {
        final TrackListActivity outer = TrackListActivity.this;
    }

    /** A server track to open by name. */
    class TrackOpener {
        final TrackListActivity owner = TrackListActivity.this;
        String target;
    }

    /**
     * Adapter over trackFiles. Each row takes its text from trackLabels and its colour from
     * trackStatus at the same position.
     */
    class TrackListAdapter extends ArrayAdapter<File> {

        /**
         * The same list object as trackFiles, so loadTrackList's changes show after
         * notifyDataSetChanged.
         */
        private List<File> items;

        public TrackListAdapter(Context context, List<File> objects) {
            super(context, R.layout.tracklist_item, android.R.id.text1, objects);
            this.items = objects;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row view is reused; a new one is inflated only when none is given.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.tracklist_item, parent, false);
            }
            // Positions past the end of the file list return the view unchanged.
            if (pos >= this.items.size())
                return view;
            TextView item_text = view.findViewById(R.id.tl_item_text);
            item_text.setSingleLine(true);
            File file = this.items.get(pos);
            String desc = trackLabels.get(pos);
            int color = Color.WHITE;

            // Colour precedence: trash rows first, then the active recording, then trackStatus in
            // the three tabs that carry it.
            if (currentDir == trashDir)
                color = trashItemColor;
            else if (currentDir == trackDir && file.getName().equals(currentTrackName))
                color = currentTrackColor;
            else if (currentDir == trackDir || currentDir == serverDir || currentDir == stravaDir) {
                switch (trackStatus[pos]) {
                    case 0:
                        color = currentDir == trackDir ? localPlainColor
                              : currentDir == serverDir ? serverPlainColor : stravaPlainColor;
                        break;
                    case 1:
                        color = currentDir == trackDir ? localSyncColor
                              : currentDir == serverDir ? serverSyncColor : stravaSyncColor;
                        break;
                    case 2:
                        color = stravaMatchColor;
                        break;
                    case 3:
                        color = stravaDoneColor;
                        break;
                    case 4:
                        color = selectedColor;
                        break;
                    // Status 5 marks rows left unmatched by the load, drawn grey.
                    case 5:
                        color = Color.rgb(130, 130, 130);
                        break;
                }
            }
            // Folder entries are yellow, and the track folder itself is labelled Track Folder.
            if (file.isDirectory()) {
                color = Color.YELLOW;
                if (file.equals(trackDir))
                    desc = "Track Folder";
            }
            item_text.setTextColor(color);
            item_text.setText(desc);
            // The screen side along the current orientation decides: over 800 px gets 23 sp,
            // otherwise 20 sp, both divided by fontScale.
            int height = screenHeight;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                height = screenWidth;
            if (height > 800)
                item_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23.0F / fontScale);
            else
                item_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F / fontScale);

            return view;
        }
    }
}
