/*
 * Holds the main screen's dialog state and the small actions its menus and buttons call, on top of
 * sTracksTrack. Menu choices go through selectMenuItem to menuPicker, which initMenu builds on
 * first use, so any entry can be reached by id from anywhere, as showAccountDialog and
 * openSettings do. Track and course lists go through showTrackFolder, which packs server, display
 * and folder settings into a TrackListActivity intent with a request code for the result.
 * Waypoints are written as .wpt files under waypointDir, and the offline tile dialog fills
 * tileBoxes and tileValues, which DialogOwner shares by reference.
 */
package com.cyratia.stracks;

import android.widget.ScrollView;
import com.cyratia.activity.TrackListActivity;
import java.io.BufferedReader;
import java.io.FileReader;
import dates.DateFormatter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.cyratia.activity.WebViewActivity;
import com.cyratia.share.activity.CrashReportActivity;
import com.cyratia.share.activity.FileViewerActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import dialogs.DialogBuilder;
import dialogs.ItemPickerBase;
import dialogs.ProgressWindow;
import model.ActivityModel;

/**
 * The dialogs of the main screen and the values they edit.
 */
public abstract class sTracksDialog extends sTracksTrack
{

/** Shows the main menu resource or the help pages. */
class MenuHelper
{
    void show(int anchor, int offset, int menu)
    {
        // The popup hangs from the menu_button view, and a tapped item's order, not its id, is
        // passed to selectMenuItem; returning true marks the click as handled.
        PopupMenu popup = new PopupMenu(sTracksDialog.this, findViewById(R.id.menu_button));
        popup.inflate(menu);
        popup.setOnMenuItemClickListener(item -> { selectMenuItem(item.getOrder()); return true; });
        popup.show();
    }

    void open(int page, int offset, int style)
    { openHelpPage("index.html"); }
}

/**
 * helpViewer and menuHelper name the same instance, so either reaches the menu or the help pages.
 */
final MenuHelper menuHelper = new MenuHelper(), helpViewer = menuHelper;

// A main menu entry, by the id that initMenu gives it.
void selectMenuItem(int id) {
    // menuPicker is built lazily, so the first selection, even one that does not come from the
    // popup, creates the menu before the id is dispatched.
    if (menuPicker == null) initMenu();
    menuPicker.onItemSelected(id);
}

/** The tile download dialog: the zoom boxes with their tile counts, run by TimedActionTask. */
static class DialogOwner
{
    /**
     * outer and dialog hold the same object, and boxes and values are the activity's own arrays,
     * not copies, so what the tile dialog writes into them is seen here.
     */
    final sTracksDialog outer, dialog;
    final CheckBox[] boxes;
    final double[] values;

    DialogOwner(sTracksDialog outer)
    { this.outer = outer; this.dialog = outer; this.boxes = outer.tileBoxes; this.values = outer.tileValues; }
}

/** Restarts the ANT+ scan through TimedActionTask. */
static class AntOwner
{
    final sTracksRoot root;

    AntOwner(sTracksRoot root)
    { this.root = root; }
}

/** Opens a web page of the user's account. */
static class WebViewOwner
{
    final sTracksDialog outer;
    final DialogBuilder dialog;

    WebViewOwner(sTracksDialog outer, DialogBuilder dialog)
    { this.outer = outer; this.dialog = dialog; }
}

/** A list of check boxes built row by row on the UI thread. */
static class CheckListOwner
{
    final sTracksDialog outer;
    final Typeface typeface;
    final ViewGroup listLayout;

    CheckListOwner(sTracksDialog outer, Typeface typeface, ViewGroup listLayout)
    { this.outer = outer; this.typeface = typeface; this.listLayout = listLayout; }
}

/** The offline tile choice: one box and tile count per zoom level 0..18. */
static class TileTask extends CheckListOwner
{
    /**
     * Nineteen slots indexed by zoom level, matching tileBoxes and tileValues.
     */
    final CheckBox[] checkBoxes = new CheckBox[19];
    final long[] tileSizes = new long[19];
    final TextView selectedLabel;
    final DialogBuilder holder;
    final sTracksDialog dialog;

    TileTask(sTracksDialog outer, Typeface typeface, ViewGroup listLayout, TextView selectedLabel, DialogBuilder holder)
    { super(outer, typeface, listLayout); this.selectedLabel = selectedLabel; this.holder = holder; this.dialog = outer; }
}

final Context context = this;

void update() {
    refreshLayout();
}

void refreshValues() {
    if (trackView != null) trackView.refresh();
}

void handleDialogOk() {
    if (activeDialog != null) activeDialog.dismiss();
}

void terminate(boolean byUser) {
    // The flag is recorded before finish() is called, so it is already set when finishing starts.
    finishedByUser = byUser;
    finish();
}

// Resets one page's layout while the All choice is offered; the All button clears resetAllEnabled
// around its call to reset every page.
void resetLayout(int page) {
    if (resetAllEnabled) resetPage(page);
    else resetLayout();
}

float readFloat(Editable text, float value) {
    // Surrounding spaces are trimmed, and text that is not a number gives back the fallback: "
    // 12.5 " reads as 12.5, while "abc" or an empty field returns value unchanged.
    try { return Float.parseFloat(text.toString().trim()); } catch (NumberFormatException e) { return value; }
}

int readInt(Editable text, int value) {
    // As with readFloat, but a decimal such as "2.5" is not an int and also falls back to value.
    try { return Integer.parseInt(text.toString().trim()); } catch (NumberFormatException e) { return value; }
}

double parseNumber(Editable text, double value) {
    try { return Double.parseDouble(text.toString().trim()); } catch (NumberFormatException e) { return value; }
}

double parseDouble(Editable text) {
    // An empty or unparsable field reads as 0.
    return parseNumber(text, 0);
}

void openUrl(String url) {
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
}

void openHelpPage(String page) {
    Intent intent = new Intent(this, WebViewActivity.class);
    // Help pages are bundled in the app's assets under help/ and shown in the in-app web view.
    intent.putExtra("url", "file:///android_asset/help/" + page);
    startActivity(intent);
}

void showHelp(String page) {
    openHelpPage(page);
}

void pauseTrack() {
    stopTrack();
}

void resumeTrack() {
    startTrack();
}

void newTrack() {
    startTrack();
}

void finishTrack() {
    finishTrack(0, null, null);
}

void toggleRecording() {
    // timerRunning picks the direction, so one call both starts and stops recording.
    if (timerRunning) stopTrack();
    else startTrack();
}

// Saves the current position as a waypoint file; "Home" also becomes the home position.
void addWaypoint(String name, boolean marker) {
    // currentLocation is preferred and lastLocation is the fallback; with neither, no file is
    // written and no marker is added.
    Location loc = currentLocation != null ? currentLocation : lastLocation;
    if (loc == null) {
        showToast("No position");
        return;
    }
    Date now = new Date();
    // The file is written for every name, marker or not, and is named after the waypoint, so two
    // waypoints with the same name target the same path.
    new geo.Waypoint(name, DateFormatter.format("yyyy-MM-dd", now), DateFormatter.format("HH:mm:ss", now),
                       loc.getLongitude(), loc.getLatitude(), loc.getAltitude()).write(new File(waypointDir, name + ".wpt"));
    // Home sets homeLocation, homePosition and the overlay's home to the same Location and does
    // not touch the marker count.
    if (name.equals("Home")) trackOverlay.setHomeLocation(homeLocation = homePosition = loc);
    else if (marker) {
        // Pre-increment: with waypointNumber at 3, both it and waypointCount become 4 before the
        // marker is drawn.
        waypointCount = ++waypointNumber;
        trackOverlay.addWaypoint(name, loc, true);
    }
    showToast(name + " saved");
}

void createWaypoint(String name, boolean marker) {
    addWaypoint(name, marker);
}

void showNewWaypoint(String name, boolean marker) {
    addWaypoint(name, marker);
}

void setWaypointMode(boolean on) {
    waypointMode = on;
    refreshLayout();
}

void updateChart() {
    mapView.update();
}

void showTrackFolder(File folder, int request) {
    showTrackFolder(new Intent(this, TrackListActivity.class), folder, request);
}

// The track list on a folder, with the server and display settings it needs.
void showTrackFolder(Intent intent, File folder, int request) {
    // The port is fixed at 9667, and the SD path extra is added only when an external card root is
    // known; callers may fill the intent first, as uploadTrackList does.
    intent.putExtra("extra_server_host", serverHost);
    intent.putExtra("extra_server_port", 9667);
    intent.putExtra("extra_track_folder", folder.getPath());
    intent.putExtra("extra_language", language);
    intent.putExtra("extra_unit_system", unitSystem);
    intent.putExtra("extra_dialog_style", dialogStyle);
    intent.putExtra("extra_web_url", webUrl);
    intent.putExtra("extra_developer_mode", developerMode);
    if (externalSdRoot != null) intent.putExtra("sd_external_path", externalSdRoot.getPath());
    startActivityForResult(intent, request);
}

void showTrackList() {
    // The request code comes back with the result: 9002 here for tracks, 9008 in showCourseList
    // for courses.
    showTrackFolder(tracksDir, 9002);
}

void openTrackList() {
    showTrackList();
}

void showCourseList(String path) {
    // A null path falls back to the default courses folder.
    showTrackFolder(path == null ? coursesDir : new File(path), 9008);
}

void showCourses(String path) {
    showCourseList(path);
}

void showAccountDialog(Object unused) {
    // Menu entry 14 opens the account, and entry 6, in openSettings, opens the settings.
    selectMenuItem(14);
}

void openSettings() {
    selectMenuItem(6);
}

// Moves the pager to the next page of a type.
void showPageType(int type) {
    int pos = viewPager.getCurrentItem();
    // Steps forward from the current page at most pageViews.length times until pageIndex reports
    // the type; on page 2 with the chart page at 4 it stops at 4, and with no match it ends
    // pageViews.length pages on.
    for (int n = 0; n < pageViews.length && pageIndex(pos) != type; n++) pos++;
    viewPager.setCurrentItem(pos, false);
}

void showCharts() {
    showPageType(5);
}

void showStatistics() {
    // distance is in metres and is divided down to km, so 12345 gives "12.35 km"; the ascent is
    // rounded to whole metres.
    showMessageDialog(trackName, format("%.2f km\n%s h\n%.0f m", distance / 1000, formatTime(movingTime), getAscent()));
}

void showSummary() {
    showStatistics();
}

void showMenu() {
    menuHelper.show(1, -1, R.menu.main_menu);
}

// Shows a text file in the file viewer, or with crash set the crash report with the logs to send.
void showFile(File file, boolean crash) {
    Intent intent = new Intent(this, crash ? CrashReportActivity.class : FileViewerActivity.class);
    intent.putExtra("file_name", file.getPath());
    // Only the crash report gets the file's text and the two log paths; the viewer is given just
    // the file name.
    if (crash) {
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader in = new BufferedReader(new FileReader(file));
            // Lines are rejoined with '\n' because readLine strips the line ends.
            for (String line; (line = in.readLine()) != null; ) text.append(line).append('\n');
            in.close();
        } catch (IOException e) {
            // A read failure puts the exception text in place of the log, so the report still
            // opens.
            text.append(e.toString());
        }
        intent.putExtra("CrashAppName", "sTracks");
        intent.putExtra("CrashText", text.toString());
        intent.putExtra("CrashPath", file.getPath());
        intent.putExtra("Log1Path", logFileSave.getPath());
        intent.putExtra("Log2Path", serviceLogFile.getPath());
    }
    startActivity(intent);
}

void openTxtFile(File file, boolean mono) {
    showFile(file, mono);
}

void hideDetails() {
    detailsPage = false;
    refreshLayout();
}

void quitApp() {
    // The exit event is sent before terminating, while the activity is still running.
    sendEvent("exit", null, null);
    terminate(true);
}

void setHelpPage(DialogBuilder dialog, String page) {
    // The page name is captured in the listener, so each dialog's help button opens its own page.
    dialog.setHelpButton(R.drawable.button_help, (d, which) -> openHelpPage(page));
}

void addHelpLink(DialogBuilder dialog, String page) {
    setHelpPage(dialog, page);
}

void addHelpButton(DialogBuilder dialog, String page) {
    setHelpPage(dialog, page);
}

void startAnt() {
    sendCommand("ant_start", "all", null);
}

void showAntNotInstalled() {
    showMessageDialog("ANT+", "ANT+ is not installed on this device.");
}

// The state lines of one sensor in the ANT+ dialog.
void showSensorStatus(int stateId, int infoId, int state, String text, String id, String battery) {
    // Without the ANT+ dialog view there is nothing to update.
    if (antStatusView == null) return;
    TextView tv = (TextView) antStatusView.findViewById(stateId);
    // State 2 shows the connected id and state 1 a scan in progress; any other state shows the
    // given text, or nothing when that text is null.
    tv.setText(state == 2 ? "connected " + id : state == 1 ? "scanning ..." : (text == null ? "" : text));
    tv = (TextView) antStatusView.findViewById(infoId);
    tv.setText(battery == null ? "" : "Battery: " + battery);
}

void updateHeartRateStatus() {
    // Each sensor has its own pair of text views, 3 for the state and 4 for the battery.
    showSensorStatus(R.id.sensor_text_HR3, R.id.sensor_text_HR4, hrState, hrStateText, hrConnectedId, hrBattery);
}

void updatePowerStatus() {
    showSensorStatus(R.id.sensor_text_PWR3, R.id.sensor_text_PWR4, pwrState, pwrStateText, pwrConnectedId, pwrBattery);
}

void updateCadenceStatus() {
    showSensorStatus(R.id.sensor_text_CAD3, R.id.sensor_text_CAD4, cadState, cadStateText, cadConnectedId, cadBattery);
}

// Centres the map on a saved waypoint; it reads the file off the UI thread.
void gotoWaypoint(String name, boolean follow) {
    final geo.Waypoint point = new geo.Waypoint();
    // Nothing happens when the file cannot be read; the map move itself runs through the handler.
    if (point.read(new File(waypointDir, name + ".wpt")))
        handler.post(() -> mapView.moveTo(point.getLocation(), follow));
}

// The track list uploads the file: mode 1 to the server, 2 to Strava, 3 to both.
void uploadTrackList(int mode, File file) {
    // The list reads the account from the preferences, with a password typed at the finish.
    saveSettings(true);
    // The file and the mode travel on the usual track-list intent with request 9002, so the result
    // returns like that of a normal list visit.
    showTrackFolder(new Intent(this, TrackListActivity.class).putExtra("extra_file_path", file.getPath())
        .putExtra("extra_upload_mask", mode), tracksDir, 9002);
}

// The offline base map: one box per zoom level with the tiles over the map in view; OK downloads them.
void openBaseMapSettings() {
    setMapType("Offline " + offlineMapName);
    refreshLayout();
    DialogBuilder d = new DialogBuilder(this, "Offline " + offlineMapName);
    android.widget.LinearLayout list = new android.widget.LinearLayout(this);
    list.setOrientation(android.widget.LinearLayout.VERTICAL);
    TextView selected = d.newTextView();
    list.addView(selected);
    TileTask task = new TileTask(this, Typeface.MONOSPACE, list, selected, d);
    for (int z = 0; z <= 18; z++) {
        // Tiles per screen pixel at zoom z, with 256-pixel tiles. The count adds one tile per axis
        // for view edges that fall inside tiles and is capped at 4^z, all tiles of that zoom. A
        // 1080×1920 view at zoom 15 gives (5+1)×(8+1)=54 tiles for z 15, and (1+1)×(1+1)=4 for z
        // 0, capped to 1.
        double tilesPerPixel = Math.pow(2, z - mapView.getZoom()) / 256;
        tileValues[z] = task.tileSizes[z] = Math.min(1L << 2 * z,
                ((long) Math.ceil(mapView.getWidth() * tilesPerPixel) + 1) * ((long) Math.ceil(mapView.getHeight() * tilesPerPixel) + 1));
        // The box is stored both in the shared tileBoxes and in the task's own array.
        tileBoxes[z] = task.checkBoxes[z] = d.newCheckBox();
        new ViewUpdateRunnable(task, tileBoxes[z], format("Zoom %2d  %6d tiles", z, task.tileSizes[z])).run();
    }
    ScrollView scroll = new ScrollView(this);
    scroll.addView(list);
    d.setView(scroll);
    // The progress window becomes the active dialog, so handleDialogOk dismisses it rather than
    // this dialog.
    activeDialog = progressWindow;
    d.setPositiveButton(okLabel, new TileDownloadClickListener(this));
    d.setNegativeButton(cancelLabel, null);
    d.show();
}

// The SRTM3 tile overlay: the tile manager, where a tap on the map fetches or deletes a tile.
void openOverlaySettings() {
    setSrtmMode(true);
}

void setLayoutLocked(boolean locked) {
    mapView.setLocked(locked);
}

void setMapBearing(float bearing) {
    mapView.setRotation(bearing);
}

void loadPage(int page, Object unused, int mode) {
    buildPage(page);
}

// state
String offlineMapName = "OSM";
String customMapName = "SRTM3 Tiles";
/**
 * One entry per zoom level 0..18, refilled each time openBaseMapSettings runs.
 */
final CheckBox[] tileBoxes = new CheckBox[19];
final double[] tileValues = new double[19];
DialogBuilder activeDialog;
ProgressWindow progressWindow;
int waypointCount;
String pwrStateText;
int pwrState;
ArrayList<String> pwrDevices = new ArrayList<>();
String pwrDeviceId = "";
String pwrConnectedId;
String pwrBattery;
int newAntDevices;
String hrStateText;
int hrState;
ArrayList<String> hrDevices = new ArrayList<>();
String hrDeviceId = "";
String hrConnectedId;
String hrBattery;
boolean helpEnabled;
String cadenceText = "Cadence";
String cadStateText;
int cadState;
ArrayList<String> cadDevices = new ArrayList<>();
String cadDeviceId = "";
String cadConnectedId;
String cadBattery;
String btHrSensor;
View antStatusView;
String antRadioVersion;
String antPluginsVersion;
int antAvailable;
Context activityContext = this;
String accountText = "Account";
String antUsbVersion;
ActivityModel assetHelper;
double cadenceRecent;
int dialogStyle;
Object firstSensor;
String firstTagList;
Button helpButton;
boolean homePositionUnset;
long lastCancelTime;
View menuAnchor;
ItemPickerBase menuPicker;
ImageView photoView;
int requestTimeout;
boolean resetAllEnabled = true;
Object secondSensor;
String secondTagList;
Object thirdSensor;
double waypointAltitude;
File waypointDir;
double waypointDistance;
double waypointEnergySum;
double waypointHeartBeatSum;
long waypointMovingTime;
/**
 * Counts the markers placed by addWaypoint; waypointCount is set equal to it after each one.
 */
int waypointNumber;
long waypointPeriod;
double waypointRevolutionSum;

}
