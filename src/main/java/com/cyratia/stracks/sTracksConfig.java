/*
 * Settings layer. saveSettings writes the screen's options into the private preferences file
 * PREFS, then pushes a short key=value string to DataService with the update_config command.
 * readSettings loads the same keys back and derives the map, SRTM, radar and update addresses from
 * serverHost when none is stored. The colour scheme read here is also copied into
 * DialogBuilder.defaultStyle, so dialogs built afterwards use it. SpinnerOptions styles every
 * spinner row with its own text size and padding. Many small methods just forward to saveSettings,
 * refreshLayout or buildPage.
 */
package com.cyratia.stracks;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyratia.service.DataService;
import com.cyratia.share.chart.LineChartView;

import java.util.Date;

import dialogs.DialogBuilder;

/**
 * The settings of the main screen, their dialogs' entries and the preferences that keep them.
 */
public abstract class sTracksConfig extends sTracksDialog
{

/**
 * One file name shared by saveSettings, readSettings, the Strava state and savedDayDistance, so
 * all of them read and write the same preferences.
 */
static final String PREFS = "sTracksPrefsFile";

/** One entry of the settings list; run() opens its dialog. */
class ConfigEntry
{
    final String name;

    ConfigEntry(String name)
    { this.name = name; }

    ConfigEntry(sTracksConfig config, String name)
    { this.name = name; }

    /**
     * The call chain is run, then execute, then open. open does nothing here, so an entry does
     * nothing unless one of these is overridden.
     */
    void run()
    { execute(); }

    void execute()
    { open(); }

    void open()
    { }

    /**
     * An ArrayAdapter of entries shows each by this name.
     */
    @Override
    public String toString()
    { return name; }
}

/** The items of a settings spinner, with an optional value behind each label. */
class SpinnerOptions extends ArrayAdapter<String>
{
    /**
     * values[i] is the value behind labels[i]. The two-argument constructor passes the labels as
     * values, so both arrays should be the same length.
     */
    final String[] values;
    /**
     * Starts at 0, so rows have no padding until it is set.
     */
    int itemPadding;
    int selected;
    int selectionCount;
    float textSize = 18;

    SpinnerOptions(Context context, String[] labels, String[] values)
    { super(context, android.R.layout.simple_spinner_item, labels); this.values = values;
      // The closed spinner and its drop-down list use the two platform simple spinner layouts.
      setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); }

    SpinnerOptions(Context context, String[] labels)
    { this(context, labels, labels); }

    void setTextSize(float size)
    { textSize = size; }

    void select(int index)
    { selected = index; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    { return style(super.getView(position, convertView, parent)); }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    { return style(super.getDropDownView(position, convertView, parent)); }

    View style(View view)
    { TextView text = (TextView) view;
      text.setTextSize(textSize);
      // Vertical padding is half the horizontal. itemPadding 20 gives 20 left and right, and 10
      // top and bottom.
      text.setPadding(itemPadding, itemPadding / 2, itemPadding, itemPadding / 2);
      return view; }
}

int parseIntOrDefault(String text, int value) {
    // Every exception is caught, so null text as well as non-numeric text gives the default. " 12
    // " gives 12, while "12.5" gives value.
    try { return Integer.parseInt(text.trim()); } catch (Exception e) { return value; }
}

void setMargin(View view, int margin) {
    setMargins(view, margin, margin, margin, margin);
}

void setLayoutWeight(View view, float weight) {
    setWeight(view, weight);
}

// Writes the settings that DataService reads and hands it those that its update_config knows.
@Override
void saveSettings(boolean write) {
    SharedPreferences.Editor e = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
    e.putString("language", language);
    e.putString("server_host", serverHost);
    e.putString("user", userName);
    e.putString("password", password);
    e.putBoolean("live_tracking", onlineEnabled);
    e.putInt("lap_auto_mode", lapMode);
    e.putInt("lap_auto_time", lapMinutes);
    e.putInt("lap_auto_dist", lapKilometers);
    e.putBoolean("auto_start", autoStart);
    e.putInt("unit_system", unitSystem);
    e.putBoolean("ask_home_position", homePositionUnset);
    // The ids of the connected sensors, which the service connects again.
    e.putString("hrate_connect_name", hrDeviceId);
    e.putString("power_connect_name", pwrDeviceId);
    e.putString("cadence_connect_name", cadDeviceId);
    e.putFloat("user_weight", weight);
    e.putFloat("user_height", height);
    // The birth date is stored as epoch milliseconds, so dateOfBirth must not be null here.
    e.putLong("user_birth", dateOfBirth.getTime());
    e.putInt("user_max_hrate", maxHeartRate);
    e.putBoolean("use_watch", useWatch);
    e.putInt("signal_range", signalRange);
    e.putInt("signal_number", signalNumber);
    e.putInt("signal_percentage", signalPercentage);
    // One key per slot: signal_time0, signal_time1 and signal_time2 for the three-element array.
    for (int i = 0; i < signalTimes.length; i++) e.putInt("signal_time" + i, signalTimes[i]);
    e.putBoolean("units_option", unitsOption);
    e.putInt("color_scheme", currentScheme);
    for (int i = 0; i < eventSounds.length; i++) e.putString("sound_uri" + i, eventSounds[i]);
    // commit blocks until the file is written, while apply returns at once and writes in the
    // background.
    if (write) e.commit(); else e.apply();
    // The service is told on every save, including the non-blocking one from applySettings.
    sendEvent("update_config", serviceConfig(), null);
}

// The screen's values for the keys of DataService's update_config, as "key=value;key=value".
String serviceConfig() {
    // Values are joined as they are. User u1, live tracking on, host h and two sounds a and b give
    // user=u1;live_tracking=true;server_host=h;sound_uri0=a;sound_uri1=b.
    String config = "user=" + userName + ";live_tracking=" + onlineEnabled + ";server_host=" + serverHost;
    for (int i = 0; i < eventSounds.length; i++) config += ";sound_uri" + i + "=" + eventSounds[i];
    return config;
}

void writeConfig(boolean write) {
    saveSettings(write);
}

// Reads back what saveSettings wrote.
void readSettings() {
    SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
    // Each key falls back to the field's current value, so the field initial values act as
    // defaults on a first start.
    language = p.getString("language", language);
    serverHost = p.getString("server_host", serverHost);
    // The map tiles and SRTM3 files come from the server's HTTP port unless set otherwise.
    mapSource = p.getString("map_source", "http://" + serverHost + ":8080/tiles");
    srtmServer = p.getString("srtm3_url", "xserver:" + serverHost + ":8080");
    radarSource = p.getString("radar_source", "http://" + serverHost + ":8080/radar");
    updateUrl = p.getString("update_url", "http://" + serverHost + ":8080/version");
    userName = p.getString("user", userName);
    password = p.getString("password", password);
    onlineEnabled = p.getBoolean("live_tracking", onlineEnabled);
    lapMode = p.getInt("lap_auto_mode", lapMode);
    // The stored lap settings fill both the config fields and the lapTimeMinutes and lapDistanceKm
    // fields of the basic layer.
    lapTimeMinutes = lapMinutes = p.getInt("lap_auto_time", lapMinutes);
    lapDistanceKm = lapKilometers = p.getInt("lap_auto_dist", lapKilometers);
    autoStart = p.getBoolean("auto_start", autoStart);
    unitSystem = p.getInt("unit_system", unitSystem);
    homePositionUnset = p.getBoolean("ask_home_position", homePositionUnset);
    // Each sensor id is copied into both names in one assignment chain.
    hrDeviceId = heartrateSensorName = p.getString("hrate_connect_name", hrDeviceId);
    pwrDeviceId = powerSensorName = p.getString("power_connect_name", pwrDeviceId);
    cadDeviceId = cadenceSensorName = p.getString("cadence_connect_name", cadDeviceId);
    weight = p.getFloat("user_weight", weight);
    height = p.getFloat("user_height", height);
    // Without a stored value, the current dateOfBirth is kept.
    dateOfBirth = new Date(p.getLong("user_birth", dateOfBirth.getTime()));
    maxHeartRate = p.getInt("user_max_hrate", maxHeartRate);
    useWatch = p.getBoolean("use_watch", useWatch);
    signalRange = p.getInt("signal_range", signalRange);
    signalNumber = p.getInt("signal_number", signalNumber);
    signalPercentage = p.getInt("signal_percentage", signalPercentage);
    for (int i = 0; i < signalTimes.length; i++) signalTimes[i] = p.getInt("signal_time" + i, signalTimes[i]);
    unitsOption = p.getBoolean("units_option", unitsOption);
    // The scheme is the style that the dialogs and the other screens take (DialogBuilder.defaultStyle).
    dialogStyle = DialogBuilder.defaultStyle = colorMode = currentScheme = p.getInt("color_scheme", defaultScheme);
    for (int i = 0; i < eventSounds.length; i++) eventSounds[i] = p.getString("sound_uri" + i, eventSounds[i]);
    // Runs after the other keys, from the day_date and day_distance entries savedDayDistance
    // reads.
    dayDistance = savedDayDistance();
}

void clearUser(String name) {
    userName = name;
    password = "";
}

/**
 * Both names alias pageViews as it is when the object is built. A later reassignment of pageViews
 * is not followed.
 */
final View[] panels = pageViews, tracks = pageViews;

void redrawPanel(int page) {
    // fieldBorder takes borderWidth first, so the rebuild can use the new border.
    fieldBorder = borderWidth;
    buildPage(page);
}

void updateTrack(int page) {
    fieldMargin = margin;
    fieldRadius = radius;
    buildPage(page);
}

void updateLayout() {
    refreshLayout();
}

void invalidateViews() {
    for (View v : pageViews) if (v != null) v.invalidate();
}

void refreshViews() {
    refreshLayout();
}

void applySettings() {
    // Uses the non-blocking write so the caller doesn't wait for the disk, then redraws the
    // screen.
    saveSettings(false);
    refreshLayout();
}

void updateSettings() {
    applySettings();
}

void applyScheme() {
    // The same chain readSettings sets, applied to the current scheme. resetColors then recolours
    // the screen.
    dialogStyle = DialogBuilder.defaultStyle = colorMode = currentScheme;
    resetColors();
}

void resetAll() {
    resetLayout();
    resetSettings();
}

// After the reset dialog has saved: the screen starts again on the defaults.
void resetSettings() {
    // Posted to handler so it runs after the current callback returns. clear().commit() wipes
    // every stored key before recreate() restarts the activity, so the new instance finds no saved
    // values.
    handler.post(() -> {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear().commit();
        recreate();
    });
}

void resetUnits() {
    unitSystem = 0;
}

void resetStart(int count) {
    startCount = count;
}

void selectTrack(int index) {
    trackSelection = index;
}

void selectValue(String value) {
    selectedName = value;
}

void onNeutralButton() {
    if (configDialog != null) configDialog.dismiss();
}

void clearPending() {
    pendingTrack = null;
    pendingDialog = null;
}

void showSecondDialog() {
    selectMenuItem(6);
}

void showUpdateDialog() {
    // Resends the current service config without writing the preferences.
    sendEvent("update_config", serviceConfig(), null);
}

// state
String viewsText = "Views";
String userDataText = "User Data";
String updateText = "Update";
String soundText = "Sound";
boolean showReleaseNotes;
String recordingText = "Recording";
String pagesText = "Pages";
String optionsText = "Options";
String extrasText = "Extras";
String configSecondText = "Second";
String configEntryText = "Info";
DialogBuilder configDialog;
String updateUrl;
String advancedText = "Advanced";
String aboutText = "About";
String allLabel = "All";
boolean altPage2Layout;
int alternateScheme;
View altitudePage;
String altitudeTitle = "Elevation";
String appName;
String appTitle;
TextView attributionText;
String autoStartText = "Movement detected";
String autoStartTitle = "Auto Start";
LinearLayout barChartPage;
String barChartText = "Satellites";
String breakLabel = "Break";
String cancelText = "Cancel";
TextView chartTitle;
String chartsText = "Charts";
int colorMode;
/**
 * Aliases pageColors, so a row changed through one name shows through the other.
 */
int[][] colorPairs = pageColors;
String configText = "Config";
String confirmMessage = "Exit sTracks ?";
String confirmTitle = "sTracks";
String continueTrackText = "Continue track";
String countdownName;
String countdownText;
String coursesText = "Courses";
DialogBuilder currentDialog;
int currentScheme;
String dataPagesTitle = "Data Pages";
/**
 * Starts at epoch 0 until a stored birth date is loaded.
 */
Date dateOfBirth = new Date(0);
String dateOfBirthLabel = "Date of Birth";
int defaultFieldBorder = 2;
int[] defaultPageLayout = { 8, 8, 10, 0, 2, 2, 2, 2, 2 };
// 2 light, the style the other screens default to; the alternate scheme stays 0, light text on black.
int defaultScheme = 2;
int defaultSignalNumber;
int defaultSignalPercentage;
int[] defaultSignalTimes = { 5, 10, 15 };
String defaultSpinnerValue;
String defaultTitle = "sTracks";
String defaultWaypointTitle = "Waypoint";
String distanceLabel = "Distance";
String dontAskAgainLabel = "Don't ask again";
boolean editMode;
String editModeButtonLabel = "Done";
String editModeLabel = "Layout";
String editModeMessage = "Layout edit mode";
String editRightLabel = "Layout +";
LinearLayout elevationPage;
String elevationText = "Elevation";
TextView elevationTitle;
/**
 * All four names refer to the two shared arrays eventSounds and eventSoundLabels.
 */
String[] eventSoundFiles = eventSounds, spinnerModes = eventSounds;
String[] eventSoundNames = eventSoundLabels, spinnerValues = eventSoundLabels;
int fieldBorder;
// the names of the 75 field types, by id
String[] fieldLabels = {
    "", "Distance", "Time", "Pause", "Clock", "Date", "Speed", "Avg Speed", "Max Speed", "Altitude",
    "SRTM3 Alt.", "Baro Alt.", "Slope", "Avg Slope", "Smooth Slope", "Latitude", "Longitude", "Accuracy",
    "Pressure", "Avg Pressure", "Heading", "Compass", "Heart Rate", "HR Recent", "HR Avg", "HR Max",
    "Pedal Balance", "Adj. Distance", "Rel. Altitude", "Torque", "Power", "Power Recent", "Power Avg",
    "Cadence", "Cadence Recent", "Cadence Avg", "WP Time", "WP Distance", "WP Altitude", "WP Speed",
    "WP HR Avg", "WP Power Avg", "WP Cadence Avg", "Countdown", "HR %", "Bearing", "Latency",
    "Acceleration", "Acc. Range", "Acc. Avg", "Acc. Range Y", "Acc. Range Z", "Active Time", "Activity",
    "Lap Distance", "Last Lap", "WP Period", "WP Period", "Min Altitude", "Max Altitude", "Day Distance",
    "Speed (raw)", "Raw Distance", "Sensor 1", "Temperature 1", "Bad GPS", "Raw Speed", "Position",
    "Sensor 2", "Temperature 2", "Temperature", "Sensor 3", "Temperature 3", "Tacks", "Since Start" };
int fieldMargin;
int fieldRadius;
TextView filterTitle;
String finishMessage = "Finish track ?";
String finishTitle = "Finish Track";
String finishedTrackLabel = "finished";
int fontSizeIndex;
View footerLayout;
String gpsLabel = "GPS";
TextView gpsTitle;
String heartRateLabel = "Heart Rate";
LinearLayout heartRatePage;
String heartRateText = "Heart Rate";
TextView heartRateTitle;
float height;
String heightLabel = "Height (cm)";
// The HRV window in seconds that DataService takes when none is given.
int hrvResetValue = 120;
String indoorMessage = "Indoor track without GPS";
String kilometerAnnouncement = "10 Kilometer";
int lapKilometers;
int lapMinutes;
int lapMode;
Button layoutButton1;
Button layoutButton2;
Button layoutButton3;
String layoutLabel = "Layout";
boolean layoutReady;
String loadingMessage = "Loading ...";
String srtmServer;
String radarSource;
String loginLabel = "Login";
RelativeLayout mapLayout;
int margin;
int markerColor = 0xFF008000;
String maxHeartRateLabel = "Max. Heart Rate";
String meterAnnouncement = "100 Meter";
String negativeLabel = "Cancel";
String noLabel = "No";
String notLoggedInLabel = "not logged in";
String notesLabel = "Notes";
String numberLabel = "Number";
String okText = "OK";
boolean onlineEnabled;
String packageName;
/**
 * Nine page grids, matching the nine entries of showFieldLabels.
 */
LinearLayout[] pageGrids = new LinearLayout[9];
String[] pageNames = pageTitles;
int pagerHeight;
View pagerLockIndicator;
boolean pagerReady;
DialogBuilder pendingDialog;
String pendingTrack;
String percentageLabel = "Percentage";
int positionColor = 0xFF0000FF;
String positiveLabel = "OK";
LinearLayout powerPage;
String powerText = "Power";
View pulsePage;
int radius;
String rangeLabel = "Range";
String recordingTitle = "Recording";
int screenMarginTop;
String selectedName;
long selectedTrackId;
int selectedTrackIndex;
String sensorsText = "Sensors";
boolean[] showFieldLabels = { true, true, true, true, true, true, true, true, true };
int signalNumber;
int signalPercentage;
int signalRange;
/**
 * Starts at all zeros. defaultSignalTimes is not copied into it here.
 */
int[] signalTimes = new int[3];
String silentLabel = "Silent";
String soundSettingsTitle = "Acoustic Signals";
LinearLayout speedPage;
String speedText = "Speed";
TextView speedTitle;
String[] spinnerPrompts = eventNames;
String startTrackText = "Start track";
String timeLabel = "Time";
View toolbarLayout;
TextView translateText;
String ttsLabel = "Speech";
boolean unitsOption;
boolean useWatch;
String useWatchLabel = "Use watch";
String userDataTitle = "User Data";
String versionName;
String waypointTitle = "Waypoint";
String waypointsText = "Waypoints";
float weight;
String weightLabel = "Weight (kg)";
String yesLabel = "Yes";

}
