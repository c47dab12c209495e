package com.cyratia.stracks;

import android.app.ActivityManager;
import android.content.DialogInterface;
import android.widget.ScrollView;
import com.cyratia.activity.TrackListActivity;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import dates.DateFormatter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyratia.activity.WebViewActivity;
import com.cyratia.service.DataService;
import com.cyratia.share.chart.BarChartView;
import com.cyratia.share.chart.ChartViewVerticalLabels;
import com.cyratia.share.chart.LineChartView;
import com.cyratia.widgets.MyViewPager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;

import devices.DeviceManager;
import dialogs.DialogBuilder;
import dialogs.ItemPickerBase;
import dialogs.ProgressWindow;
import maps.ChartModel;
import model.ActivityModel;
import model.SportProfile;
import model.WorkoutModel;
import net.AuthRequest;
import overlay.TrackListener;
import strava.AuthHelper;
import strava.StravaClient;

/**
 * The settings of the main screen, their dialogs' entries and the preferences that keep them.
 */
public abstract class sTracksConfig extends sTracksDialog
{

static final String PREFS = "sTracksPrefsFile";

/** One entry of the settings list; run() opens its dialog. */
class ConfigEntry
{
    final String name;

    ConfigEntry(String name)
    { this.name = name; }

    ConfigEntry(sTracksConfig config, String name)
    { this.name = name; }

    void run()
    { execute(); }

    void execute()
    { open(); }

    void open()
    { }

    @Override
    public String toString()
    { return name; }
}

/** The items of a settings spinner, with an optional value behind each label. */
class SpinnerOptions extends ArrayAdapter<String>
{
    final String[] values;
    int itemPadding;
    int selected;
    int selectionCount;
    float textSize = 18;

    SpinnerOptions(Context context, String[] labels, String[] values)
    { super(context, android.R.layout.simple_spinner_item, labels); this.values = values;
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
      text.setPadding(itemPadding, itemPadding / 2, itemPadding, itemPadding / 2);
      return view; }
}

int parseIntOrDefault(String text, int value) {
    try { return Integer.parseInt(text.trim()); } catch (Exception e) { return value; }
}

void setMargin(View view, int margin) {
    setMargins(view, margin, margin, margin, margin);
}

void setLayoutWeight(View view, float weight) {
    setWeight(view, weight);
}

// Writes the settings that DataService reads and tells it to read them again.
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
    e.putBoolean("ask_home_position", !homePositionUnset);
    e.putString("hrate_connect_name", heartrateSensorName);
    e.putString("power_connect_name", powerSensorName);
    e.putString("cadence_connect_name", cadenceSensorName);
    e.putFloat("user_weight", weight);
    e.putFloat("user_height", height);
    e.putInt("user_hrate_limit", maxHeartRate);
    for (int i = 0; i < eventSounds.length; i++) e.putString("sound_uri" + i, eventSounds[i]);
    if (write) e.commit(); else e.apply();
    sendEvent("update_config", null, null);
}

void writeConfig(boolean write) {
    saveSettings(write);
}

// Reads back what saveSettings wrote.
void readSettings() {
    SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
    language = p.getString("language", language);
    userName = p.getString("user", userName);
    password = p.getString("password", password);
    onlineEnabled = p.getBoolean("live_tracking", onlineEnabled);
    lapMode = p.getInt("lap_auto_mode", lapMode);
    lapMinutes = p.getInt("lap_auto_time", lapMinutes);
    lapKilometers = p.getInt("lap_auto_dist", lapKilometers);
    autoStart = p.getBoolean("auto_start", autoStart);
    unitSystem = p.getInt("unit_system", unitSystem);
    homePositionUnset = !p.getBoolean("ask_home_position", !homePositionUnset);
    heartrateSensorName = p.getString("hrate_connect_name", heartrateSensorName);
    powerSensorName = p.getString("power_connect_name", powerSensorName);
    cadenceSensorName = p.getString("cadence_connect_name", cadenceSensorName);
    weight = p.getFloat("user_weight", weight);
    height = p.getFloat("user_height", height);
    maxHeartRate = p.getInt("user_hrate_limit", maxHeartRate);
    for (int i = 0; i < eventSounds.length; i++) eventSounds[i] = p.getString("sound_uri" + i, eventSounds[i]);
}

void clearUser(String name) {
    userName = name;
    password = "";
}


final View[] panels = pageViews, tracks = pageViews;

void redrawPanel(int page) {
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
    saveSettings(false);
    refreshLayout();
}

void updateSettings() {
    applySettings();
}

void applyScheme() {
    colorMode = currentScheme;
    resetColors();
}

void resetAll() {
    resetLayout();
    resetSettings();
}

void resetSettings() {
    getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear().commit();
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
    sendEvent("update_config", null, null);
}


// state
String viewsText;
String userDataText;
String updateText;
String soundText;
boolean showReleaseNotes;
String recordingText;
String pagesText;
String optionsText;
String extrasText;
String configSecondText;
String configEntryText;
DialogBuilder configDialog;
String advancedText;
String aboutText;
String allLabel;
boolean altPage2Layout;
int alternateScheme;
View altitudePage;
String altitudeTitle;
int antDeviceCount;
String appName;
String appTitle;
TextView attributionText;
String autoStartText;
String autoStartTitle;
LinearLayout barChartPage;
String barChartText;
String breakLabel;
String cadenceSensorName;
String cancelLabel;
String cancelText;
TextView chartTitle;
String chartsText;
int colorMode;
int[][] colorPairs;
boolean configPage;
String configText;
String confirmMessage;
String confirmTitle;
String continueTrackText;
String countdownName;
String countdownText;
String coursesText;
DialogBuilder currentDialog;
int currentScheme;
String customMapName;
int[][] dataBgColors;
int dataFieldBorder;
int dataFieldMargin;
int dataFieldRadius;
int[] dataFields;
String dataPagesTitle;
Date dateOfBirth;
String dateOfBirthLabel;
int[][] defaultDataBgColors;
int defaultDataFieldBorder;
int[] defaultDataFields;
int defaultFieldBorder;
int[] defaultPageLayout;
int defaultScheme;
int defaultSignalNumber;
int defaultSignalPercentage;
int[] defaultSignalTimes;
String defaultSpinnerValue;
String defaultTitle;
String defaultWaypointTitle;
boolean detailsPage;
String distanceLabel;
String dontAskAgainLabel;
boolean editMode;
String editModeButtonLabel;
String editModeLabel;
String editModeMessage;
String editRightLabel;
LinearLayout elevationPage;
String elevationText;
TextView elevationTitle;
String[] eventSoundFiles;
String[] eventSoundNames;
int fieldBorder;
String[] fieldLabels;
int fieldMargin;
int fieldRadius;
int[][] fieldTypes;
String filterTitle;
String finishMessage;
String finishTitle;
String finishedTrackLabel;
int fontSizeIndex;
int footerLayout;
String gpsLabel;
String gpsTitle;
String heartRateLabel;
LinearLayout heartRatePage;
String heartRateSensorName;
String heartRateText;
TextView heartRateTitle;
float height;
String heightLabel;
boolean hrvEnabled;
int hrvMode;
int hrvResetValue;
int hrvSeekOne;
int hrvSeekTwo;
String indoorMessage;
int[] keyActions;
String kilometerAnnouncement;
int lapKilometers;
int lapMinutes;
int lapMode;
Button layoutButton1;
Button layoutButton2;
Button layoutButton3;
boolean layoutEditMode;
String layoutLabel;
boolean layoutReady;
String loadingMessage;
String loginLabel;
String mapLayerName;
RelativeLayout mapLayout;
int margin;
int markerColor;
String maxHeartRateLabel;
String meterAnnouncement;
String negativeLabel;
String noLabel;
String notLoggedInLabel;
String notesLabel;
String numberLabel;
String offlineMapName;
String okText;
boolean onlineEnabled;
String packageName;
LinearLayout[] pageGrids;
String[] pageNames;
int pagerHeight;
View pagerLockIndicator;
boolean pagerReady;
View[] panels;
DialogBuilder pendingDialog;
String pendingTrack;
String percentageLabel;
int positionColor;
String positiveLabel;
LinearLayout powerPage;
String powerText;
View pulsePage;
int radius;
String rangeLabel;
String recordingTitle;
int screenMarginTop;
String selectedName;
int selectedTrackId;
int selectedTrackIndex;
String sensorsText;
boolean[] showFieldLabels;
int signalNumber;
int signalPercentage;
int signalRange;
int[] signalTimes;
String silentLabel;
String soundSettingsTitle;
LinearLayout speedPage;
String speedText;
TextView speedTitle;
String[] spinnerModes;
String[] spinnerPrompts;
String[] spinnerValues;
String startTrackText;
String timeLabel;
int toolbarLayout;
View[] tracks;
TextView translateText;
String ttsLabel;
int unitSystem;
boolean unitsOption;
boolean useWatch;
String useWatchLabel;
String userDataTitle;
LineChartView valueChart;
String versionName;
String waypointTitle;
String waypointsText;
float weight;
String weightLabel;
String yesLabel;

}
