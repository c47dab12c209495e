/*
 * Base activity that gathers, as plain fields, the state a fitness-tracking screen needs: page
 * layouts and colours, button-to-action tables, GPS and sensor readings, altitude sources, track
 * and course files, sound events and map settings. The constructor seeds most of it with fixed
 * defaults and uses no Context, so the values are in place before any Android lifecycle callback
 * runs. A few concrete helpers work on that state: they count and index visible pages, format text
 * in a fixed locale, and choose among three parallel data sources by priority. Every action that
 * touches the screen, GPS, sensors, sound or files is an abstract method, so a subclass supplies
 * it and reads the package-private fields directly.
 */
package com.cyratia.stracks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cyratia.share.chart.BarChartView;
import com.cyratia.share.chart.LineChartView;
import com.cyratia.widgets.MyScrollView;
import com.cyratia.widgets.MyViewPager;

import java.io.BufferedWriter;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import maps.ChartModel;
import devices.DeviceManager;
import dialogs.DialogBuilder;
import dialogs.ItemPickerBase;
import geo.Waypoint;
import model.ActivityModel;
import model.SportProfile;
import model.WorkoutModel;
import track.TrackFileWriter;
import overlay.TrackListener;

/**
 * Cannot be created directly. A concrete subclass must implement every abstract hook at the
 * bottom, because SensorLink and format both call into those hooks.
 */
public abstract class sTracksRoot extends FragmentActivity
{

/**
 * Static, so one value is shared by every instance in the process and outlives a single activity
 * object for as long as the process lives.
 */
public static int globalState;

/**
 * Each host list is ordered. The instance fields mainHost, webUrl, xserverHost, dataHost and
 * mirrorHost start at entry 0 of the matching list.
 */
public static final String[] MAIN_HOSTS = new String[] {"app.vendor.example", "mirror.campus.example", "backup.vendor.example"};
public static final String[] DATA_HOSTS = new String[] {"app.vendor.example", "mirror.campus.example", "backup.vendor.example"};
public static final String[] MIRROR_HOSTS = new String[] {"mirror.campus.example", "backup.vendor.example"};
public static final String[] WEB_URLS = new String[] {"http://www.vendor.example", "http://mirror.campus.example", "http://backup.vendor.example"};
public static final String[] XSERVER_HOSTS = new String[] {"xserver:elevation.vendor.example", "xserver:backup.vendor.example", "xserver:campus.vendor.example"};
/**
 * These are aliases, not copies: hosts is the very array MAIN_HOSTS and serverUrls is WEB_URLS.
 * Final fixes only the references, so a write to an element shows through both names.
 */
public static final String[] hosts = MAIN_HOSTS;
public static final String[] serverUrls = WEB_URLS;
/**
 * The edition in force; 1 is the free edition, whose limits apply.
 */
public static final int edition = 1;
/**
 * The store flavor, read from the asset playstore.txt.
 */
public static int flavor;
/**
 * Each colour constant is a pair of ARGB ints with alpha 0xFF, so fully opaque, and in every
 * constant both entries are the same colour. colorPalette lists these ten in declaration order, so
 * palette index 0 is COLORS_BLUE and index 9 is COLORS_BLACK.
 */
static final int[] COLORS_BLUE = new int[] {0xFF053550, 0xFF053550};
static final int[] COLORS_NAVY = new int[] {0xFF01122B, 0xFF01122B};
static final int[] COLORS_TEAL = new int[] {0xFF044040, 0xFF044040};
static final int[] COLORS_DARK_TEAL = new int[] {0xFF012727, 0xFF012727};
static final int[] COLORS_WINE = new int[] {0xFF601030, 0xFF601030};
static final int[] COLORS_MAROON = new int[] {0xFF400720, 0xFF400720};
static final int[] COLORS_LIGHT_GRAY = new int[] {0xFFE0E0E0, 0xFFE0E0E0};
static final int[] COLORS_GRAY = new int[] {0xFF3D3D46, 0xFF3D3D46};
static final int[] COLORS_DARK_GRAY = new int[] {0xFF2A2A30, 0xFF2A2A30};
static final int[] COLORS_BLACK = new int[] { Color.BLACK, Color.BLACK};

/**
 * Nothing in this class assigns the fields from here down to the host picks, so each starts at its
 * Java default: null, 0 or false.
 */
String textAbout;
String textAccount;
LocationManager locationManager;
TextView chartTitleView;
File archiveDir;
long lastFixTime;
double lastLatitude;
String textActivity;
String textAltitude;
BroadcastReceiver batteryReceiver;
File backupDir;
boolean autoPause;
double lastLongitude;
String textAscent;
String textAverage;
BroadcastReceiver screenReceiver;
LineChartView speedChart;
File tileCacheDir;
Location currentLocation;
String courseName;
String dataPageLabel;
String textBattery;
TextView speedChartTitle;
File courseDir;
Location lastLocation;
String courseTitle;
String textCadence;
String textCalories;
LineChartView altitudeChart;
File downloadDir;
Location startLocation;
int courseIndex;
long startTime;
String textCancel;
String textClose;
TextView altitudeChartTitle;
File elevationDir;
Location lapLocation;
int courseDirection;
double totalDistance;
String textConnect;
String textContinue;
String infoPageLabel;
LineChartView heartrateChart;
File exportDir;
Location pauseLocation;
double courseDistance;
double lapDistance;
String textCourse;
String textDelete;
String historyPageLabel;
TextView heartrateChartTitle;
File tempDir;
Location homeLocation;
int courseSize;
double maxSpeed;
String textDescent;
String textDevice;
String textDistance;
LineChartView powerChart;
TrackFileWriter trackWriter;
Location targetLocation;
double averageSpeed;
String textDuration;
String textEdit;
String textElevation;
LineChartView cadenceChart;
TrackListener trackListener;
double movingSpeed;
String textError;
String textExit;
String textExport;
TextView powerChartTitle;
TrackFileWriter timelineWriter;
String textFinish;
String chartPageLabel;
String textGps;
MyScrollView scrollView;
String textHeartrate;
String textHelp;
String textHome;
String textImport;
String textInfo;
String textLap;
String textLaps;
String textLoad;
String textLocation;
LinearLayout buttonBar;
ChartModel chartModel;
double lapAscent;
String textLogin;
String textLogout;
String textMap;
Button startButton;
TextView statusView;
double lapDescent;
String textMaximum;
String textMenu;
String textMinimum;
Button stopButton;
TextView messageView;
String textName;
String textNew;
String textNo;
SensorManager sensorManager;
Button lapButton;
ImageView statusIcon;
String sensorAddress;
String textOk;
String textOpen;
String textPause;
Sensor pressureSensor;
ImageView gpsIcon;
MyViewPager viewPager;
String sensorName;
String textPower;
String textQuit;
String textRecord;
ImageView batteryIcon;
/**
 * One int per page, matching the nine pages of the other page arrays; all are zero until assigned.
 */
int[] pageLayout = new int[9];
String textRename;
String compassPageLabel;
String textReset;
ProgressBar progressBar;
ItemPickerBase listPicker;
SensorEventListener sensorListener;
String textResume;
String textRoute;
String textSave;
Sensor orientationSensor;
TextView progressLabel;
View pageContent;
TextView headerView;
String routeName;
String textSearch;
String mapPageLabel;
String textSelect;
float pressure;
ItemPickerBase itemPicker;
TextView subHeaderView;
String routeFile;
String textSend;
String textSettings;
String textShare;
PowerManager.WakeLock wakeLock;
float textScale;
TextView footerView;
String textSpeed;
String textStart;
String textStatus;
String currentTrackName;
Button okButton;
String textStop;
String textSummary;
String textTime;
String currentTrackTitle;
Button cancelButton;
String lastError;
String textTitle;
String textTotal;
String textTrack;
LayoutInflater inflater;
String currentTrackFile;
DeviceManager deviceManager;
String lastResponse;
String textTracks;
String textUpload;
String textUser;
Typeface defaultTypeface;
long trackStartTime;
String textVersion;
String textVoice;
String textWaiting;
ImageButton menuButton;
long trackEndTime;
String uploadResult;
String textWarning;
String textWeight;
String textWorkout;
Button planButton;
long pauseTime;
String uploadMessage;
WorkoutModel workoutModel;
String textYes;
String textZone;
String textAlarm;
Button extraButton;
LinearLayout mainLayout;
long pauseDuration;
ActivityModel activityModel;
String textApply;
String textAuto;
String textBack;
ImageButton stopIconButton;
View rootView;
String textBike;
String textBluetooth;
String textCalibrate;
ImageButton nextPageButton;
View clientView;
File readableDir;
int sportType;
double minAltitude;
String textChart;
String textClimb;
String textClear;
ImageButton lockButton;
LinearLayout checkboxLayout;
File publicDir;
float currentHeartrate;
double maxAltitude;
String textColor;
String textCompass;
String textConfirm;
ImageButton volumeDownButton;
int heartrateSamples;
String textCopy;
String lapsPageLabel;
String textCurrent;
ImageButton volumeUpButton;
ImageView leftImage;
File tracksDir;
float currentPower;
String textDay;
String textDefault;
ImageButton addPageButton;
ImageView rightImage;
File privateDir;
int powerSamples;
double startAltitude;
String textDetails;
String textDisplay;
ImageButton titleButton;
ImageView distanceImage;
File mapCacheDir;
float currentCadence;
double endAltitude;
String textDownload;
String textEnergy;
ImageButton removePageButton;
TextView distanceView;
File tileDir;
String textEnd;
String textEnter;
ImageButton mapThemeButton;
ProgressBar topProgressBar;
File logDir;
int cadenceSamples;
String textFile;
String textFilter;
ImageButton exitButton;
RelativeLayout topCenterLayout;
File courseBookDir;
String textFolder;
String textFull;
int buttonCount;
LinearLayout topMenuLayout;
File trackingDataDir;
int maxHeartrate;
String textGoal;
String textGroup;
LinearLayout leftLayout;
File currentDir;
int maxPower;
String textHide;
String textHistory;
boolean buttonsVisible;
LinearLayout rightLayout;
File oldTracksDir;
int maxCadence;
SportProfile sportProfile;
String textHour;
String textInterval;
LinearLayout centerLayout;
File softwareDir;
int averageHeartrate;
double ascent;
String textKeep;
String textLanguage;
LinearLayout bottomLayout;
File routingDir;
int averagePower;
double descent;
String textLast;
String textLimit;
File courseDbDir;
long heartrateTime;
String textList;
String textLock;
Context appContext;
BarChartView zoneChart;
File stationDbDir;
long powerTime;
String textManual;
String textMarker;
Handler handler;
BarChartView lapChart;
File navDbDir;
boolean beepEnabled;
long cadenceTime;
String textMode;
String textMore;
CountDownTimer countDownTimer;
TextView zoneChartTitle;
File mapDataDir;
boolean speechEnabled;
long lastUpdateTime;
String textMonth;
String textMove;
TextView lapChartTitle;
File fastRouteDir;
long lastSaveTime;
double currentAltitude;
String textNext;
String textNone;
TextView chartInfoView;
File trackPointDir;
long lastUploadTime;
double currentSpeed;

/**
 * Current pick from each host list, starting at its first entry.
 */
String mainHost = MAIN_HOSTS[0];
String webUrl = WEB_URLS[0];
String xserverHost = XSERVER_HOSTS[0];
String dataHost = DATA_HOSTS[0];
String mirrorHost = MIRROR_HOSTS[0];

/**
 * The value is 10000, written as 1000 * 10; requestInterval below has the same value.
 */
int timeout = 1000 * 10;

int retryCount = 0;
TextView statusText;
String waitingText = "...";
long lastRequestTime = 0;
long requestInterval = 1000 * 10;

/**
 * 75 slots, all null until assigned.
 */
String[] fieldNames = new String[75];

/**
 * Nine rows, one per page, with twelve field slots each. pageCells has the same 9 by 12 shape, so
 * one page and slot index pair works in both.
 */
int[][] pageFields = new int[9][12];

PageCell[][] pageCells = new PageCell[9][12];
int[] fieldChoices = { 2,3,4,5, 9, 11,12,13, 16 };
/**
 * Seventeen names at indices 0 to 16. "---" fills indices 4, 6, 14 and 15, and index 16 is None.
 */
String[] actionNames = { "Start/Stop", "Lap/New", "Help", "Exit", "---", "Waypoint", "---",
    "Track List", "Settings", "Exit ?", "Layout", "Finish/New", "Dim", "Indoor", "---", "---", "None" };

/**
 * Eleven entries at indices 0 to 10, the same count as defaultButtonActions.
 */
String[] buttonNames = {
	"Left (short)", "Middle (short)", "Right (short)",
    "Left (long)", "Middle (long)", "Right (long)",
    "Title (click)", "Title (long)",
    "Volume +", "Volume -", "Page (double)"
    };

/**
 * Eleven values, each between 0 and 16, so each is a valid index into actionNames. Read index by
 * index against buttonNames, Right (short) holds 0 (Start/Stop) and Page (double) holds 12 (Dim).
 */
int[] defaultButtonActions = new int[] { 1, 2, 0, 5, 10, 13, 16, 9, 16, 16, 12 };
/**
 * A clone, so changing a button's action never alters defaultButtonActions, and the defaults stay
 * available.
 */
int[] buttonActions = defaultButtonActions.clone();

String userName = "";
String userId = "";

String language = "English";
String speechLanguage = "English";

int layoutMode;
/**
 * Public, unlike most fields, so code outside the package can read and set it; the constructor
 * starts it at 2, as it does mapMode.
 */
public int pageMode;
int chartMode;
public int mapMode;
boolean firstStart;
int startCount;
boolean restarted;
long serviceStartTime;
long serviceStopTime;
String lastMessage;
int bufferSize;
int bufferStart;
int smoothingWindow;
int bufferCount;
int bufferThreshold;
float[] pressureBuffer;
float[] altitudeBuffer;
float[] slopeBuffer;
int[] heartrateBuffer;
int[] powerBuffer;
boolean[] pressureValid;
boolean[] altitudeValid;
boolean[] slopeValid;
float[] accelValues;
float[] magneticValues;
int sensorRate;
long sensorStartTime;
long sensorLastTime;
int sensorEventCount;
boolean pagesChanged;
View[] pageViews;
String[] pageTitles;
boolean[] defaultPageVisible;
boolean[] pageEnabled;
int[] pageFieldCounts;
int[][] colorPalette;
int[][] defaultPageColors;
int[][] pageColors;
String sportList;
String sportSelection;
String locationList;
String locationSelection;
String eventList;
String eventSelection;
boolean[] pageVisible;
int[] pageOrder;
int currentPage;
int previousMode;
int currentMode;
int runningPage;
LinearLayout[] pageLayouts;
int[] pageScroll;
boolean locked;
boolean fullScreen;
int longPressDelay;
int pageStep;
Typeface valueTypeface;
Typeface labelTypeface;
boolean nightMode;
int chartZoom;
int chartType;
boolean chartsVisible;
int chartIndex;
File trackFile;
File summaryFile;
String lastTrackName;
String lastTrackTitle;
boolean uploadPending;
String uploadName;
String uploadTitle;
String deviceInfo;
String heartrateSensorName;
String powerSensorName;
String cadenceSensorName;
long sensorConnectTime;
String sensorStatus;
long lastBeepTime;
float userHeight;
float userWeight;
int maxHeartrateLimit;
int heartrateLimit;
String profileName;
boolean heartrateAlarm;
long alarmTime;
long alarmRepeatTime;
int alarmCount;
float minSpeed;
boolean autoLap;
float minDistance;
float defaultMinDistance;
float maxAccuracy;
float defaultMaxAccuracy;
long gpsInterval;
long defaultGpsInterval;
float minAltitudeChange;
float defaultMinAltitudeChange;
float minSpeedChange;
float defaultMinSpeedChange;
float minBearingChange;
float defaultMinBearingChange;
int updateInterval;
int defaultUpdateInterval;
int gpsMode;
double referenceAltitude;
boolean useGpsAltitude;
boolean altitudeCalibrated;
int altitudeSource;
int calibrationCount;
String lastTrackPath;
String lastCoursePath;
String lastRoutePath;
String serverMessage;
String serverVersion;
String serverStatus;
String serverError;
String serverReply;
ArrayList<String> trackList;
ArrayList<String> courseList;
ArrayList<String> routeList;
int trackSelection;
int courseSelection;
int routeSelection;
int volume;
int defaultVolume;
int vibrationLength;
int defaultVibrationLength;
int[] defaultBeepDurations;
int[] beepDurations;
String[] eventNames;
String[] defaultEventSounds;
String[] defaultEventSoundLabels;
String[] eventSounds;
String[] eventSoundLabels;
boolean notificationsEnabled;
boolean autoStart;
boolean autoStop;
boolean autoResume;
boolean courseActive;
int courseMode;
int mapZoom;
boolean mapFollow;
boolean mapRotate;
boolean mapOffline;
boolean mapShowTrack;
boolean mapShowCourse;
String mapTheme;
String defaultMapTheme;
int trackColor;
int defaultTrackColor;
int trackWidth;
int defaultTrackWidth;
int courseColor;
int defaultCourseColor;
int courseWidth;
int defaultCourseWidth;
int markerSize;
int defaultMarkerSize;
int mapOverlay;
int defaultMapOverlay;
boolean showGrid;
boolean defaultShowGrid;
int lapCount;
int maxLaps;
int heartrateWindow;
int powerWindow;
int lapIndex;
double gpsAltitude;
double[] sourceLevels;
double pressureAltitude;
double[] sourceSums;
int heartrateValue;
int powerValue;
int cadenceValue;
int heartrateTarget;
int heartrateZone;
int powerZone;
float gpsSpeed;
float gpsBearing;
float gpsAccuracy;
float slope;
float verticalSpeed;
float temperature;
float batteryLevel;
float batteryVoltage;
float lightLevel;
float accelMagnitude;
int satellitesInView;
int satellitesUsed;
double latitude;
double longitude;
double altitude;
double tripDistance;
double tripAscent;
double tripDescent;
double[] sourceValues;
double[] sourceTotals;
double[] sourceStartLevels;
double[] sourceLastLevels;
double bearing;
float pitch;
float roll;
String lastAddress;
double homeLatitude;
double homeLongitude;
long homeTime;
double targetLatitude;
double targetLongitude;
double targetAltitude;
double minLatitude;
double maxLatitude;
double minLongitude;
double maxLongitude;
boolean useSecondarySource;
boolean useTertiarySource;
int sourceIndex;
int sourceCount;
double courseDistanceLeft;
double courseDistanceDone;
float courseProgress;
View courseView;
String compassScale;
Waypoint[] trackPoints;
int trackPointCount;
ImageView courseImage;
DialogBuilder dialogBuilder;
int borderWidth;
int antMode;
View loadingIndicator;
Location defaultLocation;

/**
 * The ANT+ sensors of DataService, reached through its commands.
 */
class SensorLink {
    /**
     * Each method sends one fixed command name and parameter string through the abstract
     * sendCommand, with null as the third argument. The class is non-static, so it can reach the
     * enclosing activity's sendCommand.
     */
    void attach(Context context) { sendCommand("ant_update", "", null); }
    void clear() { sendCommand("ant_restart", "disconnect", null); }
    void scan(boolean all, float timeout) { sendCommand("ant_start", "all", null); }
}
/**
 * One instance per activity, created together with it because it is an inner object bound to that
 * activity.
 */
final SensorLink sensors = new SensorLink();

/**
 * Runs when Android instantiates the activity, before onCreate, so it only assigns plain values.
 * -9999 recurs below as the marker for an altitude, level or coordinate that has no value yet, the
 * same marker getSourceLevel tests for.
 */
public sTracksRoot() {
    layoutMode = 2;
    pageMode = 2;
    chartMode = 2;
    mapMode = 2;
    firstStart = true;
    startCount = 0;
    restarted = false;
    serviceStartTime = 0;
    serviceStopTime = 0;
    lastMessage = "";
    // bufferSize must match the length of each 64-entry buffer below. Changing one without the
    // arrays would let an index up to bufferSize - 1 run past them.
    bufferSize = 64;
    bufferStart = 0;
    smoothingWindow = 14;
    bufferCount = 0;
    bufferThreshold = 50;
    pressureBuffer = new float[64];
    altitudeBuffer = new float[64];
    slopeBuffer = new float[64];
    heartrateBuffer = new int[64];
    powerBuffer = new int[64];
    pressureValid = new boolean[64];
    altitudeValid = new boolean[64];
    slopeValid = new boolean[64];
    accelValues = new float[3];
    magneticValues = new float[3];
    sensorRate = 10;
    sensorStartTime = 0;
    sensorLastTime = 0;
    sensorEventCount = 0;
    pagesChanged = false;
    pageViews = new View[9];
    // Nine entries, one per page index 0 to 8. pageTitles, defaultPageVisible, pageEnabled and
    // pageFieldCounts must all keep that length, because the page helpers loop to pageViews.length
    // and read pageVisible by the same index.
    pageTitles = new String[] { "Data 1", "Data 2", "Data 3", "Map", "Satellites",
                                "Elevation", "Heart Rate", "Power", "Speed" };
    defaultPageVisible = new boolean[] { true, true, false, true, true, true, false, false, false };
    pageEnabled = new boolean[] { true, true, true, true, true, true, true, true, true };
    // Each count is at most 9, so it fits within the 12 slots per page of pageFields.
    pageFieldCounts = new int[] { 8, 8, 9, 0, 2, 2, 2, 2, 2 };
    colorPalette = new int[][] {
                         COLORS_BLUE, COLORS_NAVY, COLORS_TEAL, COLORS_DARK_TEAL, COLORS_WINE,
                         COLORS_MAROON, COLORS_LIGHT_GRAY, COLORS_GRAY, COLORS_DARK_GRAY, COLORS_BLACK
      };
    // Every row is cloned, so editing a default row leaves the shared COLORS constants untouched.
    defaultPageColors = new int[][] {
                        COLORS_BLUE.clone(),
                        COLORS_TEAL.clone(),
                        COLORS_GRAY.clone(),
                        COLORS_GRAY.clone(),
                        COLORS_DARK_GRAY.clone(),
                        COLORS_DARK_GRAY.clone(),
                        COLORS_GRAY.clone(),
                        COLORS_GRAY.clone(),
                        COLORS_GRAY.clone(),
      };
    // Each row is copied, so writing into a page's colours leaves defaultPageColors alone.
    pageColors = new int[9][];
    for (int i = 0; i < 9; i++) pageColors[i] = defaultPageColors[i].clone();
    // Entries are separated by '@', and the last token is the literal text null, not a null
    // reference. The matching selection strings start empty.
    sportList = "Road@MTB@Spinning@null";
    sportSelection = "";
    locationList = "Home@null";
    locationSelection = "";
    eventList = "Marathon@Training@null";
    eventSelection = "";
    // The same array as pageEnabled, which the page list sets; initLayout loads it.
    pageVisible = pageEnabled;
    pageOrder = new int[9];
    currentPage = 1;
    previousMode = 0;
    currentMode = 0;
    runningPage = 1;
    pageLayouts = new LinearLayout[9];
    pageScroll = new int[9];
    locked = false;
    fullScreen = false;
    longPressDelay = 2000;
    pageStep = 1;
    valueTypeface = Typeface.MONOSPACE;
    // Same Typeface object as valueTypeface, so both start monospace.
    labelTypeface = valueTypeface;
    nightMode = false;
    chartZoom = 3;
    chartType = 1;
    chartsVisible = false;
    chartIndex = 0;
    trackFile = null;
    summaryFile = null;
    lastTrackName = "";
    lastTrackTitle = "";
    uploadPending = false;
    uploadName = "";
    uploadTitle = "";
    deviceInfo = null;
    heartrateSensorName = "";
    powerSensorName = "";
    sensorConnectTime = 0;
    sensorStatus = "";
    lastBeepTime = 0;
    userHeight = 180;
    userWeight = 70;
    maxHeartrateLimit = 180;
    heartrateLimit = 160;
    profileName = "";
    heartrateAlarm = false;
    alarmTime = 0;
    alarmRepeatTime = 0;
    alarmCount = 0;
    minSpeed = 25;
    autoLap = false;
    minDistance = 1;
    defaultMinDistance = 1;
    maxAccuracy = 50;
    defaultMaxAccuracy = 50;
    gpsInterval = 10 * 1000;
    defaultGpsInterval = 10 * 1000;
    minAltitudeChange = 5;
    defaultMinAltitudeChange = 5;
    minSpeedChange = 1;
    defaultMinSpeedChange = 1;
    minBearingChange = 3;
    defaultMinBearingChange = 3;
    updateInterval = 1000;
    defaultUpdateInterval = 1000;
    gpsMode = 0;
    // -9999 marks that there is no reference altitude yet; altitudeCalibrated starts false
    // alongside it.
    referenceAltitude = -9999;
    useGpsAltitude = true;
    altitudeCalibrated = false;
    altitudeSource = 1;
    calibrationCount = 0;
    lastTrackPath = null;
    lastCoursePath = null;
    lastRoutePath = null;
    serverMessage = "";
    serverVersion = "";
    serverStatus = "";
    serverError = "";
    serverReply = "";
    trackList = new ArrayList<>();
    courseList = new ArrayList<>();
    routeList = new ArrayList<>();
    trackSelection = -1;
    courseSelection = -1;
    routeSelection = -1;
    volume = 100;
    defaultVolume = 100;
    vibrationLength = 10;
    defaultVibrationLength = 10;
    defaultBeepDurations = new int[] { 1000, 1500, 2000 };
    // Cloned, so changing a duration leaves defaultBeepDurations as it was.
    beepDurations = defaultBeepDurations.clone();
    // Sixteen events. defaultEventSounds and defaultEventSoundLabels each hold sixteen entries
    // matched by index: for example, index 0 (Heartrate Sensor) pairs with ecg and ECG, and index
    // 10 (Ascent Notification) pairs with tts and Sprachausgabe.
    eventNames = new String[] { "Heartrate Sensor", "Power Sensor", "Movement detected", "GPS-Signal found",
                                "GPS-Signal lost", "Timer Start", "Timer Stop", "New Lap", "Heartrate Limit",
                                "Distance Notification", "Ascent Notification", "Ascent Limit 1",
                                "Ascent Limit 2", "Ascent Limit 3", "Course Found", "Course Lost" };
    defaultEventSounds = new String[] { "ecg", "theetone", "beep", "silent", "silent", "silent", "silent",
                                        "silent", "ecg", "silent", "tts", "cowbell", "hawkcall", "jodel",
                                        "tts", "tts" };
    // German display text for each sound key: every "silent" key pairs with Lautlos and every
    // "tts" key with Sprachausgabe.
    defaultEventSoundLabels = new String[] { "ECG", "Theetone", "Beep", "Lautlos", "Lautlos", "Lautlos",
                                             "Lautlos", "Lautlos", "ECG", "Lautlos", "Sprachausgabe",
                                             "Kuhglocken", "Adlerschrei", "Jodeln", "Sprachausgabe",
                                             "Sprachausgabe" };
    // Cloned, so per-event choices can change without touching the defaults. Sharing the String
    // elements is harmless because Strings are immutable.
    eventSounds = defaultEventSounds.clone();
    eventSoundLabels = defaultEventSoundLabels.clone();
    notificationsEnabled = true;
    autoStart = false;
    autoStop = false;
    autoResume = true;
    courseActive = false;
    courseMode = 0;
    mapZoom = 17;
    mapFollow = false;
    mapRotate = false;
    mapOffline = false;
    mapShowTrack = false;
    mapShowCourse = false;
    mapTheme = "OSM Road";
    defaultMapTheme = "OSM Road";
    // Opaque red. The default copies the int value, so later changes to trackColor leave it
    // unchanged.
    trackColor = Color.argb(255, 255, 0, 0);
    defaultTrackColor = trackColor;
    trackWidth = 7;
    defaultTrackWidth = 7;
    // Alpha is 85 of 255, so the course line is one-third-opaque blue.
    courseColor = Color.argb(85, 0, 0, 255);
    defaultCourseColor = courseColor;
    courseWidth = 8;
    defaultCourseWidth = 8;
    markerSize = 9;
    defaultMarkerSize = 9;
    mapOverlay = 0;
    defaultMapOverlay = 0;
    showGrid = false;
    defaultShowGrid = false;
    lapCount = 0;
    maxLaps = 32;
    heartrateWindow = 60;
    powerWindow = 10;
    lapIndex = 0;
    gpsAltitude = -9999;
    // All four levels start at -9999; getSourceLevel reads only indices 0 to 2.
    sourceLevels = new double[] { -9999, -9999, -9999, -9999 };
    pressureAltitude = -9999;
    sourceSums = new double[] { 0, 0, 0, 0 };
    heartrateValue = 0;
    powerValue = 0;
    cadenceValue = 0;
    heartrateTarget = 120;
    heartrateZone = 0;
    powerZone = 0;
    gpsSpeed = 0;
    gpsBearing = 0;
    gpsAccuracy = 0;
    slope = 0;
    verticalSpeed = 0;
    temperature = 0;
    batteryLevel = 0;
    batteryVoltage = 0;
    lightLevel = 0;
    accelMagnitude = 0;
    satellitesInView = 0;
    satellitesUsed = 0;
    latitude = 0;
    longitude = 0;
    altitude = 0;
    tripDistance = 0;
    tripAscent = 0;
    tripDescent = 0;
    // One value per source, in the order 0, 1, 2 that the getters fall back through, checking
    // index 2 first.
    sourceValues = new double[] { 0, 0, 0 };
    sourceTotals = new double[] { 0, 0, 0 };
    sourceStartLevels = new double[] { -9999, -9999, -9999 };
    sourceLastLevels = new double[] { -9999, -9999, -9999 };
    bearing = 0;
    pitch = 0;
    roll = 0;
    lastAddress = null;
    homeLatitude = 0;
    homeLongitude = 0;
    homeTime = 0;
    targetLatitude = -9999;
    targetLongitude = -9999;
    targetAltitude = -9999;
    minLatitude = -9999;
    maxLatitude = -9999;
    minLongitude = -9999;
    maxLongitude = -9999;
    // Both flags are true, so by default the getters prefer index 2, then 1, then 0.
    useSecondarySource = true;
    useTertiarySource = true;
    sourceIndex = 0;
    sourceCount = 0;
    courseDistanceLeft = 0;
    courseDistanceDone = 0;
    courseProgress = 0;
    courseView = null;
    compassScale = "-----|-----N-----|-----NO----|-----O-----|-----SO----|-----S-----|-----SW----|-----W-----|-----NW----|-----N-----|-----xxxxx";
    // 256 null slots, with trackPointCount at 0.
    trackPoints = new Waypoint[256];
    trackPointCount = 0;
    courseImage = null;
    dialogBuilder = null;
}

public String getSpeechLanguage() {
    return speechLanguage;
}

/**
 * Counts the true entries of pageVisible over the first pageViews.length indices, which is nine.
 * With all nine pages enabled, as the constructor sets them, the result is 9.
 */
public int getVisiblePageCount() {
    int count = 0;
    for (int i = 0; i < pageViews.length; i++) {
        if (pageVisible[i]) {
            count++;
        }
    }
    return count;
}

public int getSportType() {
    return sportType;
}

public String getProfileName() {
    return profileName;
}

public File getMapDataDir() {
    return mapDataDir;
}

// Maps a position to the index of the corresponding visible page (wrapping around).
public int getVisiblePageIndex(int position) {
    // The modulo needs at least one visible page, or it throws ArithmeticException. Example with
    // only pages 0, 1, 3, 4 and 5 visible: the count is 5, so position 7 gives remaining 2. Pages
    // 0 and 1 use it up, page 2 is skipped, and page 3 is returned.
    int remaining = position % getVisiblePageCount();
    int page = 0;
    while (page < pageViews.length) {
        if (pageVisible[page]) {
            if (remaining == 0) {
                break;
            }
            remaining--;
        }
        page++;
    }
    // The loop runs past the end only when remaining never reaches 0, as with a negative position,
    // whose remainder is negative in Java; page 0 is then returned.
    return page < pageViews.length ? page : 0;
}

// Formats a duration given in milliseconds as H:MM:SS.
protected String formatTime(long millis) {
    // Integer division drops the leftover milliseconds, and hours are not wrapped: 3725000 ms
    // gives 3725 s and "1:02:05", while 90000000 ms gives "25:00:00".
    long seconds = millis / 1000;
    return format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
}

public double getSourceValue() {
    // The tertiary value wins when enabled and above zero, then the secondary, and otherwise the
    // primary is returned with no test. For example, {3.0, 4.1, 0.0} with both flags set returns
    // 4.1, because the tertiary zero fails the test.
    if (useTertiarySource && sourceValues[2] > 0.0) {
        return sourceValues[2];
    }
    if (useSecondarySource && sourceValues[1] > 0.0) {
        return sourceValues[1];
    }
    return sourceValues[0];
}

public double getSourceTotal() {
    // Unlike getSourceValue, this picks by flag alone, so with the default flags it returns
    // sourceTotals[2] even while that total is still 0.
    if (useTertiarySource) {
        return sourceTotals[2];
    }
    if (useSecondarySource) {
        return sourceTotals[1];
    }
    return sourceTotals[0];
}

public double getSourceLevel() {
    // -9999 counts as no level, so a source still at its initial value is passed over.
    // sourceLevels[0] is returned even when it too is -9999.
    if (useTertiarySource && sourceLevels[2] != -9999) {
        return sourceLevels[2];
    }
    if (useSecondarySource && sourceLevels[1] != -9999) {
        return sourceLevels[1];
    }
    return sourceLevels[0];
}

public double getSourceSum() {
    // Chooses by flag alone, as getSourceTotal does.
    if (useTertiarySource) {
        return sourceSums[2];
    }
    if (useSecondarySource) {
        return sourceSums[1];
    }
    return sourceSums[0];
}

protected String format(String format, Object... args) {
    String result;
    try {
        // Locale.US fixes the decimal separator whatever the device locale, so "%.1f" with 2.5
        // always gives "2.5".
        result = String.format(Locale.US, format, args);
    } catch (Exception e) {
        // A bad pattern or mismatched argument is logged through the subclass's log and yields an
        // empty string, so callers such as formatTime never see the exception.
        log(e.toString());
        result = "";
    }
    return result;
}

public Context getAppContext() {
    return appContext;
}

/**
 * Everything from here on is supplied by the subclass. Of these hooks, the concrete code above
 * calls only log and sendCommand.
 */
abstract void updateDisplay();

abstract void updateHeader();

abstract void showToast(String text);

abstract void selectPage(int page);

abstract void setLocked(boolean locked);

abstract void startTracking();

abstract void stopTracking();

abstract void playSound(int sound);

abstract void newLap();

abstract void updateField(int page, int[] fields, int index);

abstract void showPage(int page);

abstract void setScreenLock(boolean on);

abstract void resetData();

abstract void saveSettings();

public abstract void speak(String text);

abstract void refreshPages();

abstract void setViewBackground(View view, int color);

abstract void switchMode(int mode);

abstract void setViewTextSize(View view, float size);

abstract void setViewTextColor(View view, int color);

abstract void setViewVisibility(View view, int visibility);

abstract void setViewPadding(View view, int left, int top, int right, int bottom);

abstract void setViewWidth(View view, int width);

abstract void setViewHeight(View view, int height);

abstract void showMessage(String text);

abstract void showWarning(String text);

abstract void showError(String text);

public abstract void showInfo(String text);

abstract void writeLog(String text);

abstract void scheduleUpdate(long delay);

/**
 * Receives the exception text when format fails.
 */
abstract void log(String text);

abstract void startGps();

abstract void showMessageDialog(String title, String text);

abstract void stopGps();

abstract void showTimedMessage(String title, String text, long duration);

abstract void startSensors();

abstract void vibrate(int duration);

abstract void stopSensors();

abstract void acquireWakeLock();

abstract void updateNotification();

abstract void releaseWakeLock();

abstract void writeTrackPoint();

abstract void closeTrackFile();

abstract Drawable loadDrawable(int id);

/**
 * SensorLink sends each of its calls here, with a command name, a parameter string and null.
 */
abstract void sendCommand(String cmd, String param1, Object param2);

abstract void refreshControls();

}
