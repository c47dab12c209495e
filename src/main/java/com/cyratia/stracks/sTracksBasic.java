/*
 * Base activity layer holding the live recording state: per-source altitude, ascent and slope
 * arrays, lap snapshots, satellite tables, and the many view and file references that higher
 * layers fill in. Requests to the background DataService are intents whose extras cmd, param1 and
 * param2 carry the command, so GPS, sensors, sounds, speech and start/stop all pass through
 * sendEvent. Most message, toast and view helpers forward to a few primitives (showToast,
 * showMessageDialog, refreshLayout). The screen work is left abstract for the layout layer.
 */
package com.cyratia.stracks;

import android.app.ActivityManager;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Typeface;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyratia.service.DataService;
import com.cyratia.share.chart.BarChartView;
import com.cyratia.share.chart.LineChartView;
import com.cyratia.widgets.DataView;
import com.cyratia.widgets.MyScrollView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Timer;

import dialogs.DialogBuilder;
import maps.ChartModel;
import model.ActivityModel;
import model.SportProfile;
import overlay.TrackListener;

/**
 * Track, lap, sensor and altitude state of the main screen, the service link and the helpers the
 * layers above share. The screen hooks at the end are written by sTracksLayout.
 */
public abstract class sTracksBasic extends sTracksRoot
{

/** Plays the sound of the current event through DataService. */
class SoundPlayer
{
    /**
     * The sound played is the one set for lastEvent, so set lastEvent before calling. With always
     * true it plays even when that event is set to silent.
     */
    void play(boolean always, float volume)
    { playSignal(lastEvent, always); }
}

/** Calibrates the barometric altitude through DataService. */
class Barometer
{
    /**
     * Sends the altitude, formatted with the pattern %.1f, as the first parameter of the
     * baro_calibrate command.
     */
    void calibrate(boolean user, float altitude)
    { sendEvent("baro_calibrate", format("%.1f", altitude), null); }
}

/**
 * Both helpers are inner classes and reach DataService through this activity's sendEvent.
 */
final SoundPlayer audioPlayer = new SoundPlayer();
final Barometer barometer = new Barometer();
/**
 * The event index SoundPlayer.play hands to playSignal. It must be a valid index into eventSounds.
 */
int lastEvent;

abstract void initMenu();

// altitude sources: 0 GPS, 1 SRTM3, 2 barometer, 3 course
{
    // This instance initializer runs before any constructor body. The per-source arrays therefore
    // exist before the first fix. Each has one slot per source in the order listed above, so
    // getAltitude, getAscent and getSlope can pick by altitudeSource.
    altitudes = new double[] { -9999, -9999, -9999, -9999 };
    lastAltitudes = new double[] { -9999, -9999, -9999, -9999 };
    lastAltitudeDistances = new double[4];
    ascents = new double[4];
    descents = new double[4];
    slopes = new double[4];
    trackName = "";
    trackFullName = "";
    breakThreshold = 120000;
    pointMinDist = 5;
    climbThresholdScale = 1;
    // This is only the starting host. readSettings replaces it with the stored server_host if
    // there is one.
    serverHost = MAIN_HOSTS[0];
    okLabel = "OK";
    cancelLabel = "Cancel";
    gpsWaitTitle = "GPS";
    gpsWaitText = "Waiting for GPS signal ...";
}

double getAltitude() {
    // altitudeSource must stay within 0..3, or the array access throws
    // ArrayIndexOutOfBoundsException.
    return altitudes[altitudeSource];
}

// What finishTrack kept of the current day's recorded tracks; another day's distance counts 0.
double savedDayDistance() {
    // Compares the stored day_date with today formatted yyyy-MM-dd. On a match it returns
    // day_distance widened from float, so a stored 12.5 for today gives 12.5.
    android.content.SharedPreferences p = getSharedPreferences(sTracksConfig.PREFS, MODE_PRIVATE);
    return p.getString("day_date", "").equals(dates.DateFormatter.format("yyyy-MM-dd", new java.util.Date())) ? p.getFloat("day_distance", 0) : 0;
}

double getAscent() {
    // Ascent and slope follow altitudeSource like getAltitude, so changing the source changes all
    // three readings together.
    return ascents[altitudeSource];
}

double getSlope() {
    return slopes[altitudeSource];
}

void resetLapStats() {
    // Snapshots the running totals at the lap start, so lap figures can be taken as the difference
    // from these. Lap time is based on movingTime, not elapsedTime.
    lapStartTime = movingTime;
    lapStartDistance = distance;
    lapStartAscent = getAscent();
    lapStartHeartRateSum = heartRateSum;
    lapStartPowerSum = powerSum;
    lapStartCadenceSum = cadenceSum;
}

// A fix from the service's broadcast: the position and its altitudes for the next tick.
void updateLocation(Location location, double gpsAlt, double srtmAlt, double baroAlt,
                    double srtmDist, double homeDist, float speed, float heading) {
    // Only altitude slots 0 to 2 are written here. The course slot 3 and the ascent and slope
    // arrays are left as they were.
    nmeaReceived = true;
    // Counts every fix received and is not reset in this method.
    gpsFixCount++;
    // gpsLocation and currentLocation refer to the same Location object.
    gpsLocation = currentLocation = location;
    // gpsSpeed is the fix's own speed in m/s, 0 when the fix has none. speed is the value the
    // service passed in.
    gpsSpeed = location.getSpeed();
    this.speed = speed;
    altitudes[0] = gpsAlt;
    altitudes[1] = srtmAlt;
    altitudes[2] = baroAlt;
}

void addTrackPoint(Location location, double gpsAlt, double srtmAlt, double baroAlt,
                   double srtmDist, double homeDist, double heading, int speed) {
    // Takes the track-point argument order. The int speed widens to float and the double heading
    // narrows to float before forwarding.
    updateLocation(location, gpsAlt, srtmAlt, baroAlt, srtmDist, homeDist, speed, (float) heading);
}

abstract void onTimerTick(long time);

void updateTime(long time) {
    // Set before onTimerTick runs, so the layout layer sees the new value. For example, time
    // 1,000,000 with trackBeginTime 940,000 gives 60,000.
    elapsedTime = time - trackBeginTime;
    onTimerTick(time);
}

// Sends a command to DataService, which reads the extras cmd, param1 and param2.
void sendEvent(String cmd, String param1, String param2) {
    // An explicit intent for DataService. startService delivers it to the service's
    // onStartCommand, starting the service first if needed.
    Intent intent = new Intent(this, DataService.class);
    intent.putExtra("cmd", cmd);
    // Null parameters are left out entirely rather than sent as empty extras.
    if (param1 != null) intent.putExtra("param1", param1);
    if (param2 != null) intent.putExtra("param2", param2);
    startService(intent);
}

void sendCommand(String cmd, String param1, Object param2) {
    // The object is sent as its toString text, so Integer 5 arrives as "5".
    sendEvent(cmd, param1, param2 == null ? null : param2.toString());
}

void sendServiceCommand(String cmd, String param1, String param2) {
    sendEvent(cmd, param1, param2);
}

void sendAction(String cmd, String param1, String param2) {
    sendEvent(cmd, param1, param2);
}

// Plays the sound set for an event (sTracksRoot.eventNames).
void playSignal(int event, boolean always) {
    // Sends nothing when the event's sound is "silent" and always is false. The event index must
    // lie within eventSounds.
    if (always || !"silent".equals(eventSounds[event])) sendEvent("sound", eventSounds[event], null);
}

void showNotification(String title, String text, long duration) {
    showTimedMessage(title, text, duration);
}

void showMessage(String title, String text) {
    showMessageDialog(title, text);
}

void showMessage(String title, String text, int duration) {
    showMessageDialog(title, text);
}

String formatDuration(long ms) {
    return formatTime(ms);
}

String formatShortTime(long ms) {
    // Whole seconds as minutes:seconds, with minutes not wrapped at 60. 125000 ms gives 02:05, and
    // 3725000 ms gives 62:05.
    long s = ms / 1000;
    return format("%02d:%02d", s / 60, s % 60);
}

int dpToPx(float dp) {
    // Adding 0.5 before the cast rounds to the nearest pixel. 10 dp at density 2.625 gives 26.25 +
    // 0.5, which truncates to 26.
    return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
}

float pxToDp(int px) {
    // No rounding, so the result can be fractional. 27 px at density 1.5 gives 18.0.
    return px / getResources().getDisplayMetrics().density;
}

float toDp(int px) {
    return pxToDp(px);
}

void trace(String text) {
    log(text);
}

void logMessage(String text) {
    log(text);
}

String formatText(String format, Object... args) {
    return format(format, args);
}

int pageIndex(int position) {
    return getVisiblePageIndex(position);
}

int getPageType(int position) {
    return getVisiblePageIndex(position);
}

int visiblePageCount() {
    return getVisiblePageCount();
}

@Override
void log(String text) {
    // Logging stays off while logWriter is null. After the first write error it is set to null, so
    // every later call returns at once.
    if (logWriter == null) return;
    try {
        logWriter.write(text + "\n");
        // Flushed after each line so the file holds every line as soon as it is written.
        logWriter.flush();
    } catch (IOException e) {
        logWriter = null;
    }
}

@Override
void writeLog(String text) {
    log(text);
}

@Override
void showToast(String text) {
    // Also called from background threads, so the toast is shown on the UI thread.
    runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_SHORT).show());
}

@Override
void showMessage(String text) {
    showToast(text);
}

@Override
void showWarning(String text) {
    showToast(text);
}

@Override
void showError(String text) {
    showToast(text);
}

@Override
public void showInfo(String text) {
    showToast(text);
}

void showInfo(String title, String text, long duration) {
    showTimedMessage(title, text, duration);
}

void showAlert(String title, String text) {
    showMessageDialog(title, text);
}

@Override
void playSound(int sound) {
    // Always plays, even for an event whose sound is set to silent.
    playSignal(sound, true);
}

void playSound(String sound, boolean wait) {
    sendEvent("sound", sound, null);
}

@Override
public void speak(String text) {
    // The current language goes along as param2 with the text.
    sendEvent("speak", text, language);
}

@Override
void vibrate(int duration) {
    android.os.Vibrator v = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
    // getSystemService can return null, hence the check.
    if (v != null) v.vibrate(duration);
}

@Override
void acquireWakeLock() {
    // The isHeld checks keep acquire and release paired, so repeated calls don't stack extra holds
    // on the lock.
    if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire();
}

@Override
void releaseWakeLock() {
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
}

@Override
void newLap() {
    // Forwards with mode 0.
    addLap(0);
}

void newLap(int mode) {
    addLap(mode);
}

abstract void addLap(int mode);

@Override
void saveSettings() {
    saveSettings(true);
}

abstract void saveSettings(boolean write);

@Override
void startGps() {
    sendEvent("gps", "enable", null);
}

@Override
void stopGps() {
    sendEvent("gps", "disable", null);
}

@Override
void updateDisplay() {
    refreshLayout();
}

@Override
void updateHeader() {
}

@Override
void refreshPages() {
    refreshLayout();
}

@Override
void updateField(int page, int[] fields, int index) {
    refreshLayout();
}

@Override
void selectPage(int page) {
    // false skips the scroll animation, so the switch is immediate.
    viewPager.setCurrentItem(page, false);
}

@Override
void showPage(int page) {
    selectPage(page);
}

@Override
void setViewBackground(View view, int color) {
    view.setBackgroundColor(color);
}

@Override
void setViewTextSize(View view, float size) {
    ((TextView) view).setTextSize(size);
}

@Override
void setViewTextColor(View view, int color) {
    ((TextView) view).setTextColor(color);
}

@Override
void setViewVisibility(View view, int visibility) {
    view.setVisibility(visibility);
}

@Override
void setViewPadding(View view, int left, int top, int right, int bottom) {
    view.setPadding(left, top, right, bottom);
}

@Override
void setViewWidth(View view, int width) {
    // getLayoutParams is null until the view has layout params, for example from being added to a
    // parent. requestLayout makes the new size take effect.
    view.getLayoutParams().width = width;
    view.requestLayout();
}

@Override
void setViewHeight(View view, int height) {
    view.getLayoutParams().height = height;
    view.requestLayout();
}

@Override
void scheduleUpdate(long delay) {
    // Each call posts its own delayed refresh, so calls made within the delay are not merged into
    // one.
    handler.postDelayed(this::refreshLayout, delay);
}

@Override
void showTimedMessage(String title, String text, long duration) {
    // Title and text become two lines of one short toast.
    showToast(title + "\n" + text);
}

@Override
void showMessageDialog(String title, String text) {
    DialogBuilder d = new DialogBuilder(this, title);
    d.setMessage(text);
    d.setPositiveButton(okLabel, null);
    d.show();
}

@Override
void startTracking() {
    sendEvent("start", null, null);
}

@Override
void stopTracking() {
    sendEvent("stop", null, null);
}

@Override
void startSensors() {
    sendEvent("ant_start", "all", null);
}

@Override
void stopSensors() {
    sendEvent("ant_stop", "all", null);
}

@Override
void updateNotification() {
}

@Override
void writeTrackPoint() {
}

@Override
void closeTrackFile() {
}

@Override
android.graphics.drawable.Drawable loadDrawable(int id) {
    return getDrawableCompat(id);
}

@Override
void setLocked(boolean locked) {
    this.locked = locked;
}

@Override
void setScreenLock(boolean on) {
    setLocked(on);
}

@Override
void switchMode(int mode) {
    setSensorMode(mode);
}

@Override
void resetData() {
}

// processTrack runs the finish action chosen for a track file: the track list uploads it.
void processTrack(int action, File file) {
    uploadTrackList(action, file);
}

abstract void uploadTrackList(int mode, File file);

// screen hooks, written by sTracksLayout
abstract void updateButtons();
abstract void refreshLayout();
abstract void setSensorMode(int mode);
abstract void stopLoading();
abstract void startLoading(String message);
abstract void initPager();
abstract void buildPage(int page);
abstract void stopLayoutEdit(boolean autoSave);
abstract void resetLayout();
abstract void resetColors();
abstract void resetPage(int page);
abstract void saveLayout();
abstract void applyPageColors(int page, int[] colors, int field);
abstract void setSrtmMode(boolean on);
abstract void startLayoutEdit();
abstract void lockPager();
abstract void showPager();
abstract void unlockPager();
abstract void setBottomMargin(View view, int margin);
abstract void setTopMargin(View view, int margin);
abstract void setLeftMargin(View view, int margin);
abstract void setRightMargin(View view, int margin);
abstract void setMargins(View view, int l, int t, int r, int b);
abstract void setWidth(View view, int width);
abstract void setWeight(View view, float weight);
abstract void setLeftButton(String text);
abstract void setRightButton(String text);
abstract void setMapType(String type);
abstract void runAction(int button);
abstract void setScreenBrightness(int brightness);
abstract android.graphics.drawable.Drawable getDrawableCompat(int id);

@Override
void refreshControls() {
    // Buttons are updated before the whole layout is redrawn.
    updateButtons();
    refreshLayout();
}

double currentAltitude() {
    return getAltitude();
}

double srtmAltitude() {
    return altitudes[1];
}

double baroAltitude() {
    return altitudes[2];
}

double currentSlope() {
    return getSlope();
}

void setMapSource(String source) {
    mapSource = source;
}

void logFolder(String name, File folder) {
    log(name + " = " + (folder == null ? "null" : folder.getPath()));
}

void copyStream(InputStream in, File file) throws IOException {
    OutputStream out = new FileOutputStream(file);
    byte[] buffer = new byte[8192];
    // Copies in 8 KB chunks until read returns -1 at the end of the stream.
    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    out.close();
    // Both streams are closed here, so the caller gives up the input stream it passes in.
    in.close();
}

// Copies the files of one folder into another, keeping the files already there.
void copyFolder(File from, File to) {
    // listFiles returns null when from is not a readable directory, and then nothing is copied.
    File[] files = from.listFiles();
    if (files == null) return;
    for (File f : files) {
        File dest = new File(to, f.getName());
        // Subfolders are skipped, so there is no recursion. Names already in the target are
        // skipped too, so existing files are never overwritten.
        if (!f.isFile() || dest.exists()) continue;
        try {
            // A failed copy is logged and the loop goes on with the next file.
            copyStream(new FileInputStream(f), dest);
        } catch (IOException e) {
            log("copy: " + e);
        }
    }
}

void connectService(boolean start) {
    // Only starts DataService when start is true. No binding happens here.
    if (start) startService(new Intent(this, DataService.class));
}

boolean isServiceRunning() {
    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    // On newer Android versions getRunningServices lists only the caller's own services, which
    // still includes DataService.
    for (ActivityManager.RunningServiceInfo s : am.getRunningServices(Integer.MAX_VALUE))
        if (s.service.getClassName().equals(DataService.class.getName())) return true;
    return false;
}

void initTextToSpeech() {
    // Only sets the flag. Speech itself is requested from DataService through speak().
    speechEnabled = true;
}

void initControls() {
    updateButtons();
}

void updateValues() {
    refreshLayout();
}

void applyTitle(String title) {
    setTitle(title);
}

void setActive(boolean active) {
    busy = active;
}

void clearGpsState() {
    // Deletes each file that is set. The File fields still point to the deleted paths afterwards.
    if (gpsFile != null) gpsFile.delete();
    if (backupFile != null) backupFile.delete();
}

// state
String password;
String accountName = "";
String deviceId;
// satellites of the last GNSS status, by index
int maxSatelliteCount = 64, maxSatelliteBars = 12, snrLevels = 50;
/**
 * Each pair of names refers to one shared array. A write through satPrn is seen through
 * satelliteId, and likewise for the others.
 */
int[] satelliteSystem = new int[64], satConstellation = satelliteSystem;
float[] satelliteSnr = new float[64], satSnr = satelliteSnr;
int[] satelliteId = new int[64], satPrn = satelliteId;
float[] satAzimuth = new float[64], satElevation = new float[64];
boolean[] satelliteUsedInFix = new boolean[64], satUsedInFix = satelliteUsedInFix;
boolean[] satelliteHasAlmanac = new boolean[64], satHasAlmanac = satelliteHasAlmanac;
boolean[] satelliteHasEphemeris = new boolean[64], satHasEphemeris = satelliteHasEphemeris;
String countryCode;
float lnRmssd, hrvScore;
boolean detailsPage;
int unitSystem;
String cancelLabel;
boolean verbose;
boolean trackLoading;
View startTitleLayout;
TextView startProgressText;
View startProgressLayout;
View startInfoLayout;
View startButtonLayout;
float sensorSpeed;
float sensorDistance;
float sdnn;
float rmssdMin;
float rmssdMax;
float rmssd;
float pressureNN;
int powerMax;
float pnn50;
int hrvTime;
int hrvArtefacts;
float hrrMin;
float hrrMax;
float hrr;
int heartRateMin;
double headingSin;
double headingCos;
boolean headerPressed;
boolean gpsAvailable;
String deviceName;
int currentLap;
double courseLon;
double courseLat;
Location courseLocation;
double courseLength;
double courseDistDone;
double courseClosestDist;
double courseAscentDone;
boolean autoScroll;
boolean animStarted;
double acceleration;
double accelerationAverage;
double accelerationRange;
double accelerationRangeY;
double accelerationRangeZ;
boolean actionBusy;
/**
 * Field initializers run after the superclass's, so actionNames is already set here and must have
 * at least 17 entries.
 */
String actionNone = actionNames[16];
int activeCount;
long activeTime;
double adjustedDistance;
double airPressure;
double airPressureAverage;
boolean allMapsUnlocked;
int altitudeProfile;
double[] altitudes;
float appVersion;
double[] ascents;
boolean askHomePosition;
double averageSlope;
double avgSpeed;
File backupFile;
int badGpsCount;
BarChartView barChart1;
BarChartView barChart2;
/**
 * barCount and barMax copy maxSatelliteBars (12) and snrLevels (50). Those are declared earlier in
 * the class, so they are initialized by this point.
 */
int barCount = maxSatelliteBars;
TextView barLabelLeft;
TextView barLabelRight;
int barMax = snrLevels;
TextView barTitleHor;
TextView barTitleTop;
boolean barometerEnabled;
int bottomBarDp;
long breakThreshold;
long breakTime;
String buildDate;
int buildNumber;
long buildTime;
boolean busy;
int buttonHeight;
int buttonTextSize;
float cadence;
double cadenceAvg;
double cadenceSum;
ImageButton centerButton;
MyScrollView chartScrollView;
LineChartView chartView;
float climbThresholdScale;
ImageView companyLogo;
double compassAngle;
double compassBearing;
ImageButton compassButton;
float compassHeading;
DataView compassView;
long countdownInterval;
long countdownStart;
double courseAscent;
double courseAscentLeft;
long courseTime;
File coursesDir;
File coursesServerDir;
File coursesTrashDir;
File crashReportFile;
File crashReportLogFile;
long currentBreak;
File currentCourseFile;
long currentTime;
String currentTrack;
BroadcastReceiver dataReceiver;
Typeface dataTypeface;
double dayDistance;
double[] descents;
boolean developerMode;
String deviceModel;
View dimmer;
int displayHeight;
float displayHeightDp;
int displayMode;
long displayTimeout;
int displayWidth;
float displayWidthDp;
double distance;
net.Downloader downloadProgress;
long elapsedMs;
long elapsedTime;
LineChartView elevationChart;
int elevationCurve;
int elevationSource;
boolean emulator;
double energySum;
File extFilesDir;
File externalFilesDir;
long externalFree;
File externalMapsDir;
File externalSdRoot;
long externalTotal;
int extraValue;
File filesDir;
BarChartView filterBarChart;
TextView filterCount;
boolean finishedByUser;
String finishedTrack;
int firstLaunch;
Location firstLocation;
File fotosDir;
long freeDiskSpace;
int fullDisplayHeight;
boolean gestureActive;
ImageButton goToButton;
BarChartView gpsBarChart;
TextView gpsCount;
File gpsDir;
File gpsFile;
boolean gpsFix;
int gpsFixCount;
Location gpsLocation;
String gpsWaitText;
String gpsWaitTitle;
int headerHeightDp;
LinearLayout headerLayout;
ProgressBar headerProgress;
TextView headerText;
double heartBeatSum;
int heartRate;
double heartRateAverage;
double heartRateAvg;
LineChartView heartRateChart;
View heartRateIcon;
int heartRateMax;
double heartRateRecent;
String heartRateSensorState = "";
double heartRateSum;
float heightDp;
Button homeButton;
ImageButton mapHomeButton;
Location homePosition;
ImageView iconLeft;
ImageView iconMid;
ImageView iconRight;
int imageSize;
Button importButton;
boolean inBackground;
double indoorSpeed;
sTracksActivity instance;
long interactionTimeout;
long internalFree;
long internalTotal;
int lapDistanceKm;
double lapStartAscent;
double lapStartCadenceSum;
double lapStartDistance;
double lapStartHeartRateSum;
double lapStartPowerSum;
long lapStartTime;
int lapTimeMinutes;
double[] lastAltitudeDistances;
double[] lastAltitudes;
long lastInteractionTime;
double lastLapDistance;
long lastPointTime;
long lastResume;
long lastTickSecond;
String lastTrack;
long latencyMillis;
Button leftButton;
boolean loadingActive;
View loadingView;
File logFile;
File logFileSave;
/**
 * log() writes here. Setting it to null turns logging off, and log() does that itself after a
 * write error.
 */
BufferedWriter logWriter;
ImageView logoIcon;
BroadcastReceiver mBatInfoReceiver;
BroadcastReceiver mEventReceiver;
SensorEventListener magneticListener;
LinearLayout mapContainer;
ChartModel mapController;
String mapSource;
boolean waypointMode;
int mapState;
/**
 * Starts as the first entry of ChartModel.mapNames.
 */
String mapType = maps.ChartModel.mapNames[0];
TrackMapView mapView;
File mapsDir;
int maxExtraValue;
int maxHeartRate;
float maxMemory;
// The splash: the spinner turns spinTurns times in maxProgress ms while the bar fills.
int maxProgress = 2000;
double maxSlope;
View menuOverlay;
Button middleButton;
int minHeartRate;
double minSlope;
ImageButton modeButton;
ActivityModel model;
Typeface monoTypeface;
long movingTime;
int multiWindowOffset;
ImageButton nextButton;
boolean nmeaReceived;
String okLabel;
double pedalBalance;
Location pendingLocation;
int permissionStatus;
SportProfile permissions;
File photoDir;
int playStoreVersion;
int pointCount;
double pointDistance;
long pointInterval;
double pointMinDist;
int power;
double powerAverage;
double powerAvg;
View powerIcon;
double powerRecent;
String powerSensorState = "";
double powerSum;
Location prevLocation;
int previousBuild;
int previousVersionCode;
File programFolder;
double rawDistance;
boolean readingTrack;
int realHeight;
float realHeightDp;
int realScreenHeight;
int recordingMode;
File recoveryFile;
File releaseNotesFile;
boolean resumed;
String revision;
double revolutionSum;
Button rightButton;
Typeface robotoTypeface;
LinearLayout rootLayout;
/**
 * One height per grid row, 12 rows in all.
 */
int[] rowHeights = new int[12];
int satelliteCount;
int satelliteFilter;
boolean savedState;
int screenBrightness;
int screenHeight;
int screenWidth;
File sdRoot;
double seaLevelPressure;
ImageButton searchButton;
int sensorMode;
double[] sensorValues = new double[3];
String serverHost;
File serviceLogFile;
boolean serviceRestarted;
boolean serviceStarted;
/**
 * Course and track are both shown until changed.
 */
boolean showCourse = true;
boolean showTrack = true;
boolean silentMode;
double[] slopes;
double smoothedSlope;
double speed;
int spinTurns = 2;
ImageView spinnerIcon;
LinearLayout splashLayout;
ProgressBar splashProgress;
TextView splashTitle;
File srtm3Dir;
File srtmDirectory;
boolean srtmEnabled;
boolean srtmMode;
String srtmTile;
View startView;
boolean startupDone;
View statusBar;
int statusBarHeight;
float statusTextSize;
int tackCount;
int targetSdk;
double[] temperatureValues = new double[3];
boolean testMode;
CountDownTimer tickTimer;
Timer timer;
boolean timerRunning;
String title;
int titleHeight;
File tmpDir;
int topBarHeight;
double torque;
boolean trackActive;
long trackBeginTime;
long trackDuration;
String trackFullName;
int trackMode;
String trackName;
TrackListener trackOverlay;
ChartModel trackView;
int trackingMode;
File tracksServerDir;
File tracksTrashDir;
Handler uiHandler;
boolean upgraded;
boolean useExternalMaps;
String userAgent;
int versionCode;
float versionScale;
int volumeDownPresses;
int volumeUpPresses;
File wayPointsDir;
ImageButton weatherButton;
float widthDp;
ImageButton zoomFitButton;
ImageButton zoomInButton;
ImageButton zoomOutButton;

}
