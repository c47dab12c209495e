/*
 * Sets up the app's main activity in stages: creating its folders, log and crash handling, reading
 * device and sensor facts, registering receivers and listeners, building the pages, charts, map
 * and buttons, and filling the overflow menu. initFolders creates the files that log() and the
 * crash handler write to. initActivity then gets the inflater, screen sizes in dp, user agent,
 * pressure sensor and last known location, which initLayout reads to build the map and charts.
 * Most state lives in inherited fields shared across these methods. Broadcasts from the recording
 * service arrive in one receiver, which updates sensor status and trackpoint values and drives
 * onTimerTick. A once-per-second CountDownTimer also calls onTimerTick.
 */
package com.cyratia.stracks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyratia.share.activity.FileExplorerActivity;
import com.cyratia.activity.WayPointListActivity;
import com.cyratia.share.chart.BarChartView;
import com.cyratia.share.chart.ChartViewVerticalLabels;
import com.cyratia.share.chart.LineChartView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import strava.AuthHelper;
import dates.DateFormatter;
import overlay.TrackListener;
import net.AuthRequest;
import tasks.BackgroundTask;
import dialogs.DialogBuilder;
import dialogs.ProgressWindow;
import dialogs.ItemPickerBase;
import model.WorkoutModel;

/**
 * Abstract stage of the activity hierarchy: it holds only the initialisation and menu code and
 * works on fields and helpers inherited from sTracksTimer, such as log, showMessage, handler and
 * the many view and settings fields.
 */
public abstract class sTracksInit extends sTracksTimer {

    // the crash report file that the app's handler for uncaught exceptions writes
    static File crashFile;

	// the light sensor listener and the GNSS status callbacks of initActivity, kept to be released at destroy
	SensorEventListener orientationListener;
	/**
	 * Only one of these two is set. On API 24 (N) and later initActivity registers
	 * gnssStatusCallback; on older versions it registers gpsStatusListener instead, so the other
	 * stays null.
	 */
	GnssStatus.Callback gnssStatusCallback;
	GpsStatus.Listener gpsStatusListener;
	
	@Override
	public void initMenu() {
    	
    	// The picker calls onItemSelected with the id given as the third argument to addItem
    	// further down, not with the row position. Changing an id in addItem therefore needs the
    	// same change to the matching case here.
    	menuPicker = new ItemPickerBase(this) {
    		
			@Override
    		public void onItemSelected(int id) {
    			
    			switch(id) {
    			
    			case 1:
    				// The numbered name uses the current waypointCount, while the Home entry
    				// always uses the fixed name "Home". The two calls pass opposite boolean flags
    				// to createWaypoint.
    				createWaypoint("Waypoint " + waypointCount, true);
    				break;
    				
    			case 2:
    				createWaypoint("Home", false);
    				break;
    			
    			case 3:
    				// The live profile page URL is built from serverUrl and userName, so an empty
    				// userName gives a path with an empty user segment.
    				openUrl(serverUrl + "/biking/" + userName + "/create_page.cgi?cmd=prof2&trk=live");
    				break;
    				
    			case 4:
    				showFile(logFile, false);
    				break;
    				
    			case 5:
    				showFile(crashReportFile, true);
    				break;
    				
    			case 6: {
					// Each task added to config becomes one row of the configuration list, in the
					// order added, and ConfigItemClickListener handles clicks on those rows. The
					// builder is kept in configDialog so other code can reach the open dialog.
					DialogBuilder dbld = new DialogBuilder(sTracksInit.this);
					dbld.setTitle(configText);
					dbld.setCloseButton(R.drawable.button_ok, new DialogCloseListener(sTracksInit.this, dbld));
					ArrayList config = new ArrayList();
					config.add(new PageListDialogTask(sTracksInit.this, pagesText));
					config.add(new ConfigViewsTask(sTracksInit.this, viewsText));
					config.add(new RecordingDialogTask(sTracksInit.this, recordingText));
					config.add(new ConfigSecondTask(sTracksInit.this, configSecondText));
    				config.add(new SoundSettingsTask(sTracksInit.this, soundText));
        			config.add(new ConfigOptionsTask(sTracksInit.this, optionsText));
					config.add(new UserDataDialogTask(sTracksInit.this, userDataText));
         			config.add(new ConfigUpdateTask(sTracksInit.this, updateText));
         			config.add(new ConfigExtrasTask(sTracksInit.this, extrasText));
         			config.add(new ConfigAdvancedTask(sTracksInit.this, advancedText));
         			config.add(new ConfigEntry(sTracksInit.this, configEntryText));
    				
         			ConfigEntryAdapter adapter = new ConfigEntryAdapter(sTracksInit.this, sTracksInit.this, R.layout.config_entry_view, config);
         			ListView lv = dbld.createListView();
         			lv.setAdapter(adapter);
					lv.setOnItemClickListener(new ConfigItemClickListener(sTracksInit.this));
					dbld.setContentView(lv);
					configDialog = dbld;
					// The cancel listener is attached after show(); it is still in place for any
					// later cancel by the user.
					dbld.show();
					dbld.setOnCancelListener(new ConfigCancelListener(sTracksInit.this));
					}
    				break;
    				
    			case 7:
    				showStatistics();
    				break;
    				
    			case 8:
    				showSummary();
    				break;
    				
    			case 9: {
    				// The About entry brings back the start screen: it writes the title and
    				// version into the labels, shows the title, info and button layouts, hides the
    				// progress area, then posts StartScreenTask to the handler so it runs after
    				// this menu callback returns.
    				TextView tv = (TextView)startView.findViewById(R.id.sTracksLabel1);
    				tv.setText(appTitle);
    				 
    				tv = (TextView)startView.findViewById(R.id.sTracksLabel4);
    				tv.setText("Version " + versionName + " / " + revision);
    				
    				startTitleLayout.setVisibility(LinearLayout.VISIBLE);
    				startInfoLayout.setVisibility(LinearLayout.VISIBLE);
    				startButtonLayout.setVisibility(LinearLayout.VISIBLE);
    				homeButton.setVisibility(View.VISIBLE);
    				helpButton.setVisibility(View.VISIBLE);
    				importButton.setVisibility(View.VISIBLE);
    				
    				startProgressLayout.setVisibility(View.GONE);
    				startProgressText.setText("");

    				handler.post(new StartScreenTask(sTracksInit.this, true));
					}
    				break;
    				
    			case 10:
    				showCharts();
    				break;
    				
    			case 11:
    				showTrackList();	
    				break;
    				
    			case 12: {
    				log("Start Waypoint List");
    				// Opens the waypoint list activity with the waypoints folder, server host and
    				// port, login data, language and dialog style as extras. It uses
    				// startActivityForResult, so the result comes back through the activity's
    				// result callback under request code 9004.
    				Intent intent = new Intent(activityContext, WayPointListActivity.class);
    				String dirPath = wayPointsDir.getPath();
    				intent.putExtra("extra_server_host", serverHost);
    				intent.putExtra("extra_server_port", 9667);
    				intent.putExtra("extra_file_path", dirPath);
    				intent.putExtra("extra_user_name", userName); 
    				intent.putExtra("extra_password", password);
    				intent.putExtra("extra_language", language);
    				intent.putExtra("extra_dialog_style", dialogStyle);
    				startActivityForResult(intent, 9004);
    				}
    				break; 
        			
        		case 13: {
        			
        			// antStatusView is non-null only while this dialog's view is recorded, so a
        			// second selection does not open a second ANT+ status dialog. The field is set
        			// further down, after show().
        			if(antStatusView != null) break;
        			
    	        	DialogBuilder dialogBuilder = new DialogBuilder(sTracksInit.this);
    	        	dialogBuilder.setCancelable(false);
					dialogBuilder.setTitle("ANT+ " + sensorsText);
					dialogBuilder.setClickListener(new AntStatusClickListener(sTracksInit.this)); 
        				
        			if(helpEnabled) {
    					dialogBuilder.setHelpButton(R.drawable.button_help, new SensorsHelpListener(sTracksInit.this));
        			}
        			
        			final View view = dialogBuilder.inflateView(R.layout.ant_status_view);
        			
        			// Each service line shows its name followed by the installed version, or by
        			// "not installed." in a different text colour when the version string is null.
        			String indent = "  ";
					TextView tv1 = (TextView)view.findViewById(R.id.plugins_version);
					tv1.setText("ANT+ Plugins Service" + indent);
					if(antPluginsVersion != null) {
						tv1.setTextColor(0xFF111111);
						tv1.append(antPluginsVersion); 
					}
					else {
						tv1.setTextColor(0xFFA00000);
						tv1.append("not installed.");
					}
    				
    				tv1 = (TextView)view.findViewById(R.id.radio_version);
    				tv1.setText("ANT+ Radio Service" + indent); 
    				if(antRadioVersion != null) {
    					tv1.setTextColor(0xFF111111);
    					tv1.append(antRadioVersion); 
    				}
    				else {
    					tv1.setTextColor(0xFFA00000);
    					tv1.append("not installed.");
    				}
    				
    				tv1 = (TextView)view.findViewById(R.id.usb_version);
    				tv1.setText("ANT+ USB Service" + indent); 
    				tv1.setTextColor(0xFF111111);
    				// The USB line has the same colour in every case. Without a USB version it
    				// reads "not installed." only when antAvailable is 0; otherwise the line is
    				// hidden.
    				if(antUsbVersion != null) {
    					tv1.append(antUsbVersion); 
    				}
    				else {
    					if(antAvailable == 0) {
    						tv1.append("not installed.");
    					}
    					else {
    						tv1.setVisibility(View.GONE);
    					}
    				}
    				
    				// HR
    				final TextView sensorTextHR1 = (TextView)view.findViewById(R.id.sensor_text_HR1);
    				final TextView sensorTextHR2 = (TextView)view.findViewById(R.id.sensor_text_HR2);
    				final TextView sensorTextHR3 = (TextView)view.findViewById(R.id.sensor_text_HR3);
    				final TextView sensorTextHR4 = (TextView)view.findViewById(R.id.sensor_text_HR4);
    				final Button buttonHR = (Button)view.findViewById(R.id.button_HR);

    				// PWR
    				final TextView sensorTextPWR1 = (TextView)view.findViewById(R.id.sensor_text_PWR1);
    				final TextView sensorTextPWR2 = (TextView)view.findViewById(R.id.sensor_text_PWR2);
    				final TextView sensorTextPWR3 = (TextView)view.findViewById(R.id.sensor_text_PWR3);
    				final TextView sensorTextPWR4 = (TextView)view.findViewById(R.id.sensor_text_PWR4);
    				final Button buttonPWR = (Button)view.findViewById(R.id.button_PWR);
    				final Button buttonCalibration = (Button)view.findViewById(R.id.button_calibration);
    				final Button buttonAutoZero = (Button)view.findViewById(R.id.button_auto_zero);
    				
    				// CAD
    				final TextView sensorTextCAD1 = (TextView)view.findViewById(R.id.sensor_text_CAD1);
    				final TextView sensorTextCAD2 = (TextView)view.findViewById(R.id.sensor_text_CAD2);
    				final TextView sensorTextCAD3 = (TextView)view.findViewById(R.id.sensor_text_CAD3);
    				final TextView sensorTextCAD4 = (TextView)view.findViewById(R.id.sensor_text_CAD4);
    				final Button buttonCAD = (Button)view.findViewById(R.id.button_CAD);
    				
    		        // One Timer is shared by all five button listeners, so any scheduled status
    		        // polling they start runs on the same background thread.
    		        final Timer timerAntStatus = new Timer();
    		        
    				// HR
    				sensorTextHR1.setText( heartRateText );
    				sensorTextHR2.setText( hrDeviceId );

    				// PWR
    				sensorTextPWR1.setText( powerText );
    				sensorTextPWR2.setText( pwrDeviceId );
    				
    				// CAD
    				sensorTextCAD1.setText( cadenceText );
    				sensorTextCAD2.setText( cadDeviceId );

    				// Each sensor button listener gets the third text view of its row, which it
    				// can fill with its result while the dialog is open.
    				buttonHR.setOnClickListener(new HeartRateButtonListener(sTracksInit.this, timerAntStatus, sensorTextHR3));

    				buttonPWR.setOnClickListener(new PowerButtonListener(sTracksInit.this, timerAntStatus, sensorTextPWR3));
    				
    				buttonCAD.setOnClickListener(new CadenceButtonListener(sTracksInit.this, timerAntStatus, sensorTextCAD3));

    				buttonCalibration.setOnClickListener(new CalibrationButtonListener(sTracksInit.this, timerAntStatus));
    				
    				buttonAutoZero.setOnClickListener(new AutoZeroButtonListener(sTracksInit.this, timerAntStatus));
    				
    		        dialogBuilder.setPositiveButton(okText, new EmptyClickListener(sTracksInit.this));
    		        dialogBuilder.setNegativeButton("Reset", new AntResetDialogListener(sTracksInit.this));
    		        dialogBuilder.setOnDismissListener(new AntStatusDismissListener(sTracksInit.this));

    		        dialogBuilder.show();
    				
    		        // The view is recorded only after show(). The update*Status calls below and
    		        // later device broadcasts can then find the text views and fill them with the
    		        // current state.
    		        antStatusView = view;
    				
    		        // The three rows are filled from the stored sensor state at once rather than
    		        // waiting for the next device broadcast. With antAvailable at 0 the user also
    		        // gets the not-installed notice.
    		        updateHeartRateStatus();
    		        updatePowerStatus();
    		        updateCadenceStatus();

    		        if(antAvailable == 0) {
    		        	showAntNotInstalled();
    		        }
    				}
    				break;
    				
    			case 14: {
    				
    				DialogBuilder dbld = new DialogBuilder(sTracksInit.this);
    				setHelpPage(dbld,"accounts.html");
    				dbld.setTitle("Accounts");
    				dbld.setCloseButton(R.drawable.button_ok, new DialogCloseListener(sTracksInit.this,dbld));
    				
    				View accountsView = dbld.inflateView(R.layout.accounts_view);	
    				
					LinearLayout linearLayout = (LinearLayout)accountsView.findViewById(R.id.layout_account);
					// When playStoreVersion is 1, the account layout is hidden and, further down,
					// the login button is greyed and disabled. This makes the dialog informational
					// only.
					if(playStoreVersion == 1) linearLayout.setVisibility(View.GONE);
    				
					TextView tv0 = (TextView)accountsView.findViewById(R.id.account_mode);	
					CheckBox cb = dbld.findCheckBox(R.id.checkBox);
					cb.setText( "  Live Tracking");
					cb.setChecked(onlineEnabled);
					cb.setOnCheckedChangeListener(new LoginCheckListener(sTracksInit.this));
					
    				// An empty userName means no account: the no-account text is shown and the
    				// Live Tracking checkbox is hidden, because that option only applies to a
    				// logged-in user.
    				if(userName.equals("")) {
    					tv0.setText(noAccountText);	
    					cb.setVisibility(View.GONE);
    				}
    				else {
    					tv0.setText(accountText);	
    					cb.setVisibility(View.VISIBLE);
    				}
    				
					TextView tv1 = (TextView)accountsView.findViewById(R.id.text_user_name);	
    				tv1.setText(userName);
    				
    				// These views are stored in fields rather than locals so that
    				// updateLoginStatus and the click listeners can write results into them later.
    				// They must be assigned before updateLoginStatus is called.
    				loginResultText = (TextView)accountsView.findViewById(R.id.login_result);	
    				loginResultText.setText(accountText);
    				loginMessage1 = (TextView)accountsView.findViewById(R.id.login_message1);	
    				loginMessage1.setText(" ... ");
    				loginMessage2 = (TextView)accountsView.findViewById(R.id.login_message2);	
    				loginMessage2.setText("");
    				loggedInUpToButton = (Button)accountsView.findViewById(R.id.logged_in_up_to);
    				checkServerVersionButton = (Button)accountsView.findViewById(R.id.check_server_version);		
    				updateLoginStatus();
    				
    				Button btnLogin = (Button)accountsView.findViewById(R.id.button_login);	
    				if(playStoreVersion == 1) {
						btnLogin.setTextColor(0xFFCCCCCC);
						btnLogin.setEnabled(false);
					}
					else {
						if(userName.equals("")) {
							btnLogin.setText(loginText);
							btnLogin.setTextColor(0xFF008020);
						}
						else {
							btnLogin.setText(logoutText);
							btnLogin.setTextColor(0xFFA00000);
						}
					}
    				
					dbld.show();
    				
					// Without a user the button opens the login form; with one it logs out.
					View.OnClickListener listener = !userName.equals("") ? new LogoutClickListener(sTracksInit.this, dbld, btnLogin, tv0, tv1)
							: v -> { dbld.dismiss(); showLoginDialog(); };
					btnLogin.setOnClickListener(listener);
    				
					// Both extra account buttons get listeners that receive only the activity, so
					// they work through its fields, including the login views stored above.
					View.OnClickListener listener_logged_in_up_to = new NewPasswordClickListener(sTracksInit.this);
					loggedInUpToButton.setOnClickListener(listener_logged_in_up_to);
					
					View.OnClickListener listener_check_server_version = new CheckServerVersionListener(sTracksInit.this);
					checkServerVersionButton.setOnClickListener(listener_check_server_version);
    				}
    				break;
    				
    			case 15:
    				showCourseList(null);
    				break;
    				
    			case 16: {
    				// Opens the system's app details screen for this package, where the user can
    				// change permissions or battery settings.
    				Uri packageUri = Uri.parse("package:"+ packageName);
    				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS ,packageUri);
    				startActivity(intent);
					}
    				break;
    				
    			case 17: {
    				// Shows the program folder, the internal files directory chosen in
    				// initFolders, in the app's own file explorer.
    				Intent intent = new Intent(sTracksInit.this, FileExplorerActivity.class);
    				String dirPath = programFolder.getPath();
    				intent.putExtra("file_path", dirPath);
    				startActivity(intent);
					}
    				break;
    			} 
    		}
    	};
    	
    	// The menu drops down from the menu_button view with a width of 225 dp.
    	View btn = findViewById(R.id.menu_button);
    	menuPicker.setAnchorView(btn);
    	menuPicker.setWidth( dpToPx(225f) );
    	// Screens taller than 500 dp keep the menu at the anchor. Shorter screens shift it by the
    	// full display height minus 40 dp. For example, with displayHeight 800 px and 2 px per dp,
    	// the offset is 800 − 80 = 720 px.
    	if(displayHeightDp > 500) {
    		menuPicker.setVerticalOffset(0);
    	}
    	else {
    		menuPicker.setVerticalOffset(displayHeight - dpToPx(40f));
    	}
    	
    	// Items appear in the order of these calls; the third argument is the id that selects the
    	// case in onItemSelected.
    	menuPicker.addItem(aboutText, R.drawable.stracks_universal, 9);
    	menuPicker.addItem(waypointsText, R.drawable.list, 12);
    	menuPicker.addItem(coursesText, R.drawable.list, 15);
    	menuPicker.addItem("Tracks", R.drawable.list, 11);
    	menuPicker.addItem(sensorsText, R.drawable.clock, 13);
    	menuPicker.addItem(chartsText, R.drawable.chart_line, 10);
    	menuPicker.addItem("Home", R.drawable.home, 2);
    	menuPicker.addItem("Waypoint", R.drawable.location, 1);
    	menuPicker.addItem("Accounts", R.drawable.accounts, 14);
    	menuPicker.addItem(configText, R.drawable.config, 6);
    	menuPicker.addItem("App Info", R.drawable.info, 16);
    	menuPicker.addItem("App Folder", R.drawable.list, 17);
    }
    
    public void initActivity() {
    	
    	// readSettings runs first because later steps read the loaded values, such as the unit
    	// system check, syncAccount, dialog style and update URL.
    	log("");
    	log("ACTIVITY INIT");
    	readSettings();
    	
    	log("elapsed time: " + (System.currentTimeMillis() - startTime) + " msec"); 
    	  	
    	// serviceRestarted is only reported to the user here; initActivity itself does nothing
    	// else with it.
    	if(serviceRestarted) showMessage("Restart Service");

    	// The inflater is stored for initLayout, which inflates the map and chart pages with it.
    	inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	// The dp sizes are used by initMenu for the 500 dp offset rule and by initLayout to size
    	// the buttons.
    	displayWidthDp = pxToDp(displayWidth);
    	displayHeightDp = pxToDp(displayHeight);
    	
		// The updater's local version is buildNumber × 0.001; for example, build 1793 becomes
		// 1.793. The anonymous subclass sends its log lines to this activity's log and shows its
		// errors as a message with an "Update Error: " prefix.
		updater = new WorkoutModel(this,programFolder,"stracks", "sTracks", buildNumber*0.001f) {
			
    		@Override
    		public void onLog(String error) {
    			sTracksInit.this.log(error);
    		}
    		
    		@Override
    		public void onError(String error) {
    			sTracksInit.this.showMessage("Update Error: " + error);
    		}
    	};
    	
    	updater.setRevision(revision);
    	updater.setUrl(updateUrl);
    	updater.setPrefsFile(PREFS);
    	
    	// Developer mode depends only on the package name suffix. It later controls the map debug
    	// flag, the chart scroll buttons and the developer update check.
    	developerMode = packageName.endsWith("devel");
    	
    	if(developerMode) {
			showMessage(" Developer ");
    	}
    	
    	authHelper = new AuthHelper(this) {};
    	
    	// The release notes are copied out of the assets to releaseNotesFile so that the update
    	// task in initLayout can show them with showFile.
    	assetHelper.copyAsset("Release-Notes.txt", releaseNotesFile);

    	monoTypeface = Typeface.MONOSPACE;
    	robotoTypeface = assetHelper.loadFont("Roboto-Regular.ttf");
    	
    	// get Useragent
    	try {
    		// On API 17 and later the static WebSettings call gives the user agent without
    		// creating a view. Older versions need a throwaway WebView. Any exception leaves
    		// userAgent as it was, which is then passed on to the map view.
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
    			userAgent = WebSettings.getDefaultUserAgent(this);
    		}
    		else {
    			userAgent = new WebView(this).getSettings().getUserAgentString();	
    		}
    	} catch(Exception e) { }
    	
    	log("");
    	log("user agent: " + userAgent);
    	log("");
    	log("Manifest Permissions");
    	
    	PackageManager packageManager = getPackageManager();
    	try {
    	    // Only permissions starting with "android.permission." are logged, with that prefix
    	    // removed; for example, android.permission.INTERNET is logged as INTERNET. A null
    	    // array or a lookup failure simply logs nothing.
    	    PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
    	    String[] requestedPermissions = packageInfo.requestedPermissions;
    	    if(requestedPermissions != null) {
    	        for (String permission : requestedPermissions) {
    	        	if(permission.startsWith("android.permission.")) {
    	        		log(permission.replace("android.permission.",""));
    	        	}
    	        }
    	    }
    	    
    	} catch(Exception e) { }
    		
    	// check permissions
    	if(permissions.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE"))
    		log("WRITE_EXTERNAL_STORAGE: YES");
    	else 
    		log("WRITE_EXTERNAL_STORAGE: NO");
    	
    	log("");
    	logFolder("program_folder", programFolder);
    	
		// get android_id
    	String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
    	// Both deviceId and deviceName take the ANDROID_ID value.
    	deviceId = deviceName = android_id;
    	
    	// debug
		log(""); 
		log("developer mode = " + developerMode); 
		log(""); 
    	log("ANDROID     " + Build.VERSION.RELEASE);	
    	log("SDK         " + Build.VERSION.SDK_INT);	
    	log("BOARD       " + Build.BOARD);
		log("BRAND       " + Build.BRAND);
		log("DEVICE      " + Build.DEVICE);
		log("DISPLAY     " + Build.DISPLAY);
		log("ID          " + Build.ID);
		log("MODEL       " + Build.MODEL);
		log("PRODUCT     " + Build.PRODUCT);
		log("TAGS        " + Build.TAGS);
		log("TIME        " + Build.TIME);
    	log("");
    	log("ANDROID_ID  " + android_id);
    	log("");
    	log("saved state =  " + savedState);
    	log("");
    	log( format("Display Width  %4d px / %3.0f dp", displayWidth, displayWidthDp) );
    	log( format("Display Height %4d px / %3.0f dp", displayHeight, displayHeightDp) );
    	log( format("Real    Height %4d px / %3.0f dp", realHeight, realHeightDp) );
    	log(""); 
    	log( format("fontScale = %.2f", getResources().getConfiguration().fontScale) ); 
    	log(""); 
    	final Runtime runtime = Runtime.getRuntime();
    	// Bytes are divided by 1048576 to give MB; for example, 268435456 bytes is logged as
    	// 256.00 MB. initLayout uses maxMemory to choose the overlay image size, with a threshold
    	// of 32 MB.
    	maxMemory = runtime.maxMemory()/1048576f;
    	log( format("Max  Memory: %5.2f MB", maxMemory) );
    	log( format("Free Memory: %5.2f MB", runtime.freeMemory()/1048576f) );
    	log(""); 
    	log("Free Space");
    	
    	File path = Environment.getDataDirectory();
    	android.os.StatFs stats = new android.os.StatFs(path.getPath());
    	long total_blocks = stats.getBlockCountLong();
    	long block_size = stats.getBlockSizeLong();
    	// Sizes are block count × block size. For example, 1,000,000 blocks of 4096 bytes gives
    	// 4,096,000,000 bytes, logged as about 3906 MB. freeDiskSpace takes the internal free
    	// value.
    	internalTotal = total_blocks*block_size;
    	long avail_blocks = stats.getAvailableBlocksLong();
    	freeDiskSpace = internalFree = avail_blocks*block_size;

    	// The same block arithmetic is done for the primary external storage.
    	stats = new android.os.StatFs(Environment.getExternalStorageDirectory().getPath());
    	total_blocks = stats.getBlockCountLong();
    	block_size = stats.getBlockSizeLong();
    	externalTotal = total_blocks*block_size;
    	avail_blocks = stats.getAvailableBlocksLong();
    	externalFree = avail_blocks*block_size;

    	log(format("internal:  %.0f / %.0f MB", internalFree/1048576f, internalTotal/1048576f));
    	log(format("external:  %.0f / %.0f MB", externalFree/1048576f, externalTotal/1048576f));
    	log(""); 

    	// get device model
    	deviceModel = Build.MODEL; 
    	
    	// get countrycode
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // The locale's country is the default. When a SIM is ready, the SIM's ISO country replaces
        // it, and that value decides the unit system when no choice has been saved. The
        // case-insensitive compare also accepts a lower-case "us".
        countryCode = Locale.getDefault().getCountry();
     
    	log("Locale Country Code: " + countryCode);
       
    	int simState = manager.getSimState();
    	if(simState == TelephonyManager.SIM_STATE_READY) {
    		countryCode = manager.getSimCountryIso();
    		log("Simcard Country Code: " + countryCode);
    	}
    	
    	// The country gives the units only until the user has chosen them.
    	if(!getSharedPreferences(PREFS, MODE_PRIVATE).contains("unit_system")) unitSystem = countryCode.equalsIgnoreCase("US") ? 1 : 0; 
		
    	// The emulator is recognised only by these two product names; other emulator images count
    	// as devices.
    	emulator = Build.PRODUCT.equals("google_sdk") || Build.PRODUCT.equals("sdk");
    	
    	log("");
    	log("EMULATOR = " + emulator);
    	log("");
    	log("Sensors:");
    	
    	// Get Sensors
        sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE); 
        // Every sensor is logged with a two-digit index, for example "Sensor-03: " followed by its
        // name.
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        for(int m=0; m<sensors.size(); m++) {
        	log(format("Sensor-%02d: ",m) + sensors.get(m).getName());
        }
        log("");
        
        // pressureSensor stays null on devices without a barometer. initLayout then never chooses
        // the barometric elevation source.
        pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		
		// orientation only
		sensorListener = magneticListener = new SensorEventListener() {
			public void onAccuracyChanged(Sensor sensor, int accuracy) {}

			public void onSensorChanged(SensorEvent event) {
				compassHeading = event.values[0];
		        if(compassView != null) updateCompass();  
		        if (sensorMode == 2) mapView.setRotation(compassHeading);
			}
		};
		
		// One listener serves several sensor types, sorted by event.sensor's type: light sets
		// lightLevel, while accelerometer and magnetic events feed the heading calculation.
		orientationListener = new SensorEventListener() {
			public void onAccuracyChanged(Sensor sensor, int accuracy) {}

			public void onSensorChanged(SensorEvent event) {

				if(event.sensor.getType() == Sensor.TYPE_LIGHT) {
					lightLevel = event.values[0];
				}

				// With alpha 0.5, each reading is an even mix of the old value and the new one.
				// For example, an old 9.0 and a new 10.0 give 9.5, which damps sensor jitter.
				final float alpha = 0.5f;

				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					for(int i=0;i<3;i++) {	
						accelValues[i] = alpha*accelValues[i] + (1-alpha)*event.values[i];
					}
				}

				if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
					for(int i=0;i<3;i++) {	
						magneticValues[i] = alpha*magneticValues[i] + (1-alpha)*event.values[i];
					}

					// getRotationMatrix uses the smoothed accelerometer and magnetic vectors.
					// getOrientation then writes the azimuth in radians into orientation[0].
					float rotation[] = new float[9];

					SensorManager.getRotationMatrix(rotation, null, accelValues, magneticValues); 
					float orientation[] = new float[3];
					SensorManager.getOrientation(rotation, orientation);

					// smooth the azimuth via its sine and cosine
					headingSin = alpha*headingSin + (1-alpha)*Math.sin(orientation[0]);
					headingCos = alpha*headingCos + (1-alpha)*Math.cos(orientation[0]);
					// Smoothing the sine and cosine rather than the angle avoids the wrap at
					// north: averaging 359° and 1° directly gives 180°, while the vector mix gives
					// about 0°. atan2 returns −180…180, so negatives are shifted; for example, −30
					// becomes 330.
					compassHeading = (float)Math.toDegrees(Math.atan2(headingSin, headingCos));
					if(compassHeading < 0) compassHeading += 360;
					
					if(compassView != null) updateCompass(); 
					if (sensorMode == 2) mapView.setRotation(compassHeading);
				}
			}
		};
		
        // The light sensor is registered only when the device has one; the listener is kept in a
        // field so it can be unregistered later.
        if(lightSensor != null) {	
        	sensorManager.registerListener(orientationListener, lightSensor, sensorManager.SENSOR_DELAY_NORMAL);
        }
        
		// battery status
    	batteryReceiver = mBatInfoReceiver = new BroadcastReceiver(){
	        @Override
	        public void onReceive(Context context, Intent intent){
	            int level = intent.getIntExtra("level", -1);
	            int scale = intent.getIntExtra("scale", -1);
	            intent.getIntExtra("status", -1);
	            
	            if (level >= 0 && scale > 0) {
					batteryLevel = (float) level / (float) scale;
	            } else {
					batteryLevel = -1;
	            }
	        }
	    };
	    
	    IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	    registerReceiver(mBatInfoReceiver,batteryFilter);
		
	    initTextToSpeech();
		
    	// The sync client connects only when a sync account is configured in the loaded settings.
    	if(!syncAccount.equals("")) syncClient.connect();

		locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

			locationManager.registerGnssStatusCallback(gnssStatusCallback = new GnssStatus.Callback() {
				@Override
				public void onStarted() {
					log("");
					log("GPS_EVENT: started");
				}

				@Override
				public void onStopped() {
					log("");
					log("GPS_EVENT: stopped");
				}

				@Override
				public void onFirstFix(int ttffMillis) {
					log("");
					log( format("GPS_EVENT: first fix (%d msec)", ttffMillis) );
				}

				@Override
				public void onSatelliteStatusChanged(GnssStatus status) {

					// Satellites are read up to maxSatelliteCount. Entries below 1.4 dB-Hz are
					// skipped and the rest are packed from index 0. For example, five satellites
					// with the second at 0.9 give four entries, at indices 0–3. satellitesUsed
					// counts only the kept satellites that were used in the fix.
					satellitesUsed = 0;
					int totalSatelliteCount = status.getSatelliteCount();
					if(totalSatelliteCount > maxSatelliteCount) totalSatelliteCount = maxSatelliteCount;
					int count = 0;
					for(int i=0;i<totalSatelliteCount;i++) {
						// skip satellites with a weak signal
						if(status.getCn0DbHz(i) < 1.4f) continue;
						if(status.usedInFix(i)) satellitesUsed++;
						satConstellation[count] = status.getConstellationType(i);
						satSnr[count] = status.getCn0DbHz(i);
						satPrn[count] = status.getSvid(i);
						satAzimuth[count] = status.getAzimuthDegrees(i);
						satElevation[count] = status.getElevationDegrees(i);
						satUsedInFix[count] = status.usedInFix(i);
						satHasAlmanac[count] = status.hasAlmanacData(i);
						satHasEphemeris[count] = status.hasEphemerisData(i);
						count++;
					}
					satelliteCount = count;
				}
			});

		} else {

			// This is the fallback for versions before N; it fills the same sat* arrays and
			// counters, so the rest of the app reads one format.
			locationManager.addGpsStatusListener(gpsStatusListener = new GpsStatus.Listener() {

				public void onGpsStatusChanged(int event) {

					switch (event) {
						case GpsStatus.GPS_EVENT_STARTED:
							log("GPS_EVENT: started");
							break;

						case GpsStatus.GPS_EVENT_STOPPED:
							log("GPS_EVENT: stopped");
							break;

						case GpsStatus.GPS_EVENT_FIRST_FIX:
							log("GPS_EVENT: first fix");
							break;

						case GpsStatus.GPS_EVENT_SATELLITE_STATUS:

							// Passing null makes getGpsStatus return a new status object filled
							// with the current satellites.
							android.location.GpsStatus gpsStatus = locationManager.getGpsStatus(null);


							Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
							Iterator<GpsSatellite> sat = satellites.iterator();

							satelliteCount = 0;
							satellitesUsed = 0;

							int count = 0;
							while (sat.hasNext()) {
								GpsSatellite satellite = sat.next();
								// The same 1.4 signal threshold as the newer callback applies,
								// here to getSnr, so both paths keep the same satellites.
								if (satellite.getSnr() < 1.4f) continue;
								if (satellite.usedInFix()) satellitesUsed++;
								// The legacy API gives no constellation, so it is taken from the
								// PRN range: up to 32 is GPS, 33–96 is GLONASS, and anything
								// higher is BeiDou. For example, PRN 70 is stored as GLONASS.
								if (satellite.getPrn() <= 32) satConstellation[count] = GnssStatus.CONSTELLATION_GPS;
								else if (satellite.getPrn() <= 96) satConstellation[count] = GnssStatus.CONSTELLATION_GLONASS;
								else satConstellation[count] = GnssStatus.CONSTELLATION_BEIDOU;
								satSnr[count] = satellite.getSnr();
								satPrn[count] = satellite.getPrn();
								satAzimuth[count] = satellite.getAzimuth();
								satElevation[count] = satellite.getElevation();
								satUsedInFix[count] = satellite.usedInFix();
								satHasAlmanac[count] = satellite.hasAlmanac();
								satHasEphemeris[count] = satellite.hasEphemeris();
								count++;
								// Stops once the arrays are full, so satelliteCount never goes
								// above maxSatelliteCount.
								if (count == maxSatelliteCount) break;
							}
							satelliteCount = count;

							break;

						default:
							break;
					}
				}
			});
		}
		
		// One receiver handles every service broadcast; the action string decides which block
		// runs, and each block checks its own action.
		dataReceiver = mEventReceiver = new BroadcastReceiver() {
			@Override
            public void onReceive(Context context, Intent intent) {
				
				// While a track is loading, every broadcast is dropped, including trackpoints and
				// device messages. Those values are not queued for later.
				if(trackLoading) {
					return;
				}
				
				String action = intent.getAction();
				// A provider command with value "start" starts a track; any other value or a
				// missing value is ignored, and the method returns without checking other actions.
				if(action.equals("sTracks_Provider_Track_Cmd")) {
					String value = intent.getStringExtra("value");
					if(value != null) {
						if(value.equals("start")) {
							startTrack();
						}
					}
					return;
				}
				
				if(action.equals("STRACKS_UPDATE_DEVICE_MESSAGE")) {

	                String device = intent.getStringExtra("device");
	                String message = intent.getStringExtra("msg");
	                String value = intent.getStringExtra("val");
					// The numeric device id is turned into a decimal string, because the device
					// lists and the saved hr/pwr/cad device ids are compared as strings.
					int number = intent.getIntExtra("id", 0);

					log("");
					log("UPDATE_DEVICE_MESSAGE");
					log(device + " (" + number + ") " + message + " " + value );

					String id = format("%d", number);

					if( device.equals("network") ) {
						if (value.equals("wifi")) {
							message.equals("available");
						}
						else if (value.equals("mobile")) {
							message.equals("available");
						}
					}
					else if( device.equals("gps") ) {
						// gpsAvailable is true only for the exact message "available"; any other
						// message clears it.
						gpsAvailable = message.equals("available");
					}
	                else if( device.equals("hxm") ) {
	                	
	            		// For the Bluetooth heart rate sensor, "connect" stores the sensor name
	            		// from the value. "disconnect" reports that name and then clears it to
	            		// null.
	            		if(message.equals("connect")) {
	            			btHrSensor = value;
	    					showMessage("Bluetooth HR-Sensor: " + btHrSensor);
	            		}
	            		if(message.equals("disconnect")) {
	            			showMessage(btHrSensor + " disconnected.");
	            			btHrSensor = null;
	            		}

						if(message.equals("battery")) {
						}
						
	                }
	                else if( device.equals("hrate") ) {

	                	// hrState works as a small state machine: 0 for stopped or disconnected, 1
	                	// for scanning, 2 for connected. A stop caused by DEPENDENCY_NOT_INSTALLED
	                	// or ADAPTER_NOT_DETECTED also sets antAvailable to 0, which the ANT+
	                	// dialog reads.
	                	if(message.equals("stopped")) {
	                		hrConnectedId = null;
	                		hrDevices.clear(); 
	                		hrState = 0;
	    					if(value.equals("DEPENDENCY_NOT_INSTALLED") || value.equals("ADAPTER_NOT_DETECTED")) {
	        					antAvailable = 0;
	        					log("hr: ant_available = " + antAvailable);
	    					}
	    					updateHeartRateStatus();
	                	}
	                	if(message.equals("scanning")) {	
	                		hrConnectedId = null;
	                		hrDevices.clear();
	                		hrState = 1;
	                		updateHeartRateStatus();
	                	}
	                	// Every reported device id is added to the list. When it differs from the
	                	// saved id, newAntDevices is counted up, and the "New ANT+ Devices" notice
	                	// appears only on the first increment, since the post-increment compares
	                	// the old value with 0.
	                	if(message.equals("device")) {
	                		hrDevices.add(id);
	                		if(!hrDeviceId.equals(id)) { 
								if(newAntDevices++ == 0) showMessage("New ANT+ Devices");	
		                	}
	                		updateHeartRateStatus();
	                	}
	                	// On connect, a device id that differs from the saved one replaces it in
	                	// both fields and is saved at once. If the list is still empty, the
	                	// connected id is added so the dialog has at least this entry.
	                	if(message.equals("connected")) {
	                		hrState = 2;
	                		hrConnectedId = id;
	                		if(!hrDeviceId.equals(id)) {
	                			hrDeviceId = heartrateSensorName = id;
	                			saveSettings(true);
	                		}
	                		heartRateSensorState = hrStateText = value;
	                		if(hrDevices.isEmpty()) hrDevices.add(id);
	                		updateHeartRateStatus();
	                	}
	                	if(message.equals("disconnected")) {
	                		hrConnectedId = null;
	                		hrState = 0;
	                		updateHeartRateStatus();
	                	}
	                	if(message.equals("stopped")) {
	                		hrConnectedId = null;
	                		hrState = 0;
	                		updateHeartRateStatus();
	                	}
	                	if(message.equals("state")) {
	                		heartRateSensorState = hrStateText = value;
	                		updateHeartRateStatus();
	                	} 
	                	if(message.equals("battery")) {
	                		hrBattery = value;
	                		updateHeartRateStatus(); 
	                	} 
					}
	                else if( device.equals("power") ) {

						// Power messages follow the same pattern as heart rate. They also pass the
						// calibration and auto-zero results, with their value, to the user as
						// messages.
						if(message.equals("stopped")) {
	                		pwrConnectedId = null;
	                		pwrDevices.clear();
	                		pwrState = 0;
	    					if(value.equals("DEPENDENCY_NOT_INSTALLED") || value.equals("ADAPTER_NOT_DETECTED")) {
	        					antAvailable = 0;
	        					log("pwr: ant_available = " + antAvailable);
	    					}
	    					updatePowerStatus();
	                	}
	                	if(message.equals("scanning")) {
	                		pwrDevices.clear();
	                		pwrConnectedId = null;
	                		pwrState = 1;
	                		updatePowerStatus();
	                	}
	                	if(message.equals("device")) {
	                		pwrDevices.add(id);
	                		if(!pwrDeviceId.equals(id)) { 
								if(newAntDevices++ == 0) showMessage("New ANT+ Devices");	
		                	}
	                		updatePowerStatus();
	                	}
	                	if(message.equals("connected")) {
	                		pwrState = 2;
	                		pwrConnectedId = id;
	                		if(!pwrDeviceId.equals(id)) {
	                			pwrDeviceId = powerSensorName = id;
	                			saveSettings(true);
							}
	                		powerSensorState = pwrStateText = value;
	                		if(pwrDevices.isEmpty()) pwrDevices.add(id);
	                		updatePowerStatus();
	                	}
	                	if(message.equals("disconnected")) {
	                		pwrConnectedId = null;
	                		pwrState = 0;
	                		updatePowerStatus();
						}
						if(message.equals("stopped")) {
	                		pwrConnectedId = null;
	                		pwrState = 0;
	                		updatePowerStatus();
	                	}
	                	if(message.equals("battery")) {
	                		pwrBattery = value;
	                		updatePowerStatus(); 
	                	} 
	                	if(message.equals("calibration")) {
	                		showMessage("Manual Calibration: " + value);
						}
						if(message.equals("auto_zero_on")) {
							showMessage("Auto Zero On: " + value);
						}
						if(message.equals("auto_zero_off")) {
							showMessage("Auto Zero Off: " + value);
						}
	                	if(message.equals("state")) {
	                		powerSensorState = pwrStateText = value;
	                		updatePowerStatus();
	                	}
	                }
	                else if( device.equals("cadence") ) {

	                	// Cadence repeats the pattern. On connect and state messages it writes
	                	// only cadStateText, with no second sensor-state field as heart rate and
	                	// power have.
	                	if(message.equals("stopped")) {
	                		cadConnectedId = null;
	                		cadDevices.clear();
	                		cadState = 0;
	    					if(value.equals("DEPENDENCY_NOT_INSTALLED") || value.equals("ADAPTER_NOT_DETECTED")) {
	        					antAvailable = 0;
	        					log("cad: ant_available = " + antAvailable);
	    					}
	    					updateCadenceStatus();
	                	}
	                	if(message.equals("scanning")) {
	                		cadConnectedId = null;
	                		cadDevices.clear();
	                		cadState = 1;
	                		updateCadenceStatus();
	                	}
	                	if(message.equals("device")) {
	                		cadDevices.add(id);
	                		if(!cadDeviceId.equals(id)) { 
								if(newAntDevices++ == 0) showMessage("New ANT+ Devices");	
		                	}
	                		updateCadenceStatus();
	                	}
	                	if(message.equals("connected")) {
	                		cadState = 2;
	                		cadConnectedId = id;
	                		if(!cadDeviceId.equals(id)) {
	                			cadDeviceId = cadenceSensorName = id;
	                			saveSettings(true);
	                		}
	                		cadStateText = value;
	                		if(cadDevices.isEmpty()) cadDevices.add(id);
	                		updateCadenceStatus();
	                	}
	                	if(message.equals("disconnected")) {
	                		cadConnectedId = null;
	                		cadState = 0;
	                		updateCadenceStatus();
	                	}
	                	if(message.equals("stopped")) {
	                		cadConnectedId = null;
	                		cadState = 0;
	                		updateCadenceStatus();
	                	}
	                	if(message.equals("state")) {
	                		cadStateText = value;
	                		updateCadenceStatus();
	                	} 
	                	if(message.equals("battery")) {
	                		cadBattery = value;
	                		updateCadenceStatus();
	                	} 
					}
				}
				
				
				// A trackpoint carries the position, course progress, barometer, heart rate, HRV,
				// power and sensor values in one intent. Absent extras take the defaults given
				// here.
				if(action.equals("STRACKS_UPDATE_TRACKPOINT")) {
					
					// get values
					long	time = intent.getLongExtra("time",0);
					double	lon = intent.getDoubleExtra("lon", 0.0);
					double	lat = intent.getDoubleExtra("lat", 0.0);
					double	alt = intent.getDoubleExtra("alt", 0.0);
					float	spd = intent.getFloatExtra("spd", 0.0f);
					float	acc = intent.getFloatExtra("acc", -1.0f);

					// get course values
					courseLon = intent.getDoubleExtra("crs_lon", 0.0);
				 	courseLat = intent.getDoubleExtra("crs_lat", 0.0);
				 	courseDistDone = intent.getDoubleExtra("crs_dst", 0.0);
				 	
				 	courseAscentDone = intent.getDoubleExtra("crs_asc", 0.0);	
				 	
				 	// The remaining course values are the totals minus the progress the service
				 	// reports. For example, a 50 km course with 12.5 km done leaves 37.5 km.
				 	courseDistanceLeft = courseDistance - courseDistDone;
				 	courseAscentLeft = courseAscent - courseAscentDone;
				 	courseClosestDist = intent.getDoubleExtra("crs_closest_dst", -9999.0);
				 	
				 	// A course point is built only when a current location exists and both course
				 	// coordinates are non-zero; otherwise courseLocation is null, and that null is
				 	// also passed to the overlay.
				 	if(currentLocation != null && courseLon != 0.0 && courseLat != 0.0) {
				 		courseLocation = new Location("GPS");
				 		courseLocation.setLatitude(courseLat);
				 		courseLocation.setLongitude(courseLon);
				 	}
				 	else {
				 		courseLocation = null;
				 	}

					if(trackOverlay != null) trackOverlay.setCourseLocation(courseLocation);

					pressure = intent.getFloatExtra("prs", 0.0f);
					pressureNN = intent.getFloatExtra("prsnn", 0.0f);
					
					int cali = intent.getIntExtra("cali", 0);
					// The service's calibration counter only goes up. A higher value than the last
					// one seen triggers one overlay recalibration at the current location, then
					// the new count is stored.
					if(cali > calibrationCount) { 
						calibrationCount = cali;
						if(currentLocation != null) trackOverlay.recalibrate(currentLocation);
					}
					
					// A value of −9999 marks an altitude or distance the intent did not carry;
					// these values are passed unchanged to updateLocation.
					double	gps_alt = intent.getDoubleExtra("gps_alt", -9999.0);
					double  srtm3_alt = intent.getDoubleExtra("srtm3_alt", -9999.0);
					double srtm3_dist = intent.getDoubleExtra("srtm3_dist", -9999.0);
					double	home_dist = intent.getDoubleExtra("home_dist", -9999.0);
					double	baro_alt = intent.getDoubleExtra("baro_alt", -9999.0);
					float	intent_speed = intent.getFloatExtra("speed", 0.0f);
					float	intent_heading = intent.getFloatExtra("heading", 0.0f);
					
					// get heart rate
					int hrt = intent.getIntExtra("hrt", 0);
					// Negative heart rates are ignored. heartRateMin treats 0 as not yet set, so
					// the first reading becomes the minimum. For example, readings of 120, 95 and
					// 130 give a minimum of 95 and a maximum of 130.
					if(hrt >= 0) {
						heartRate = hrt;
						if(hrt > heartRateMax) heartRateMax = hrt;
						if(hrt < heartRateMin || heartRateMin == 0) heartRateMin = hrt;
					}

					hrvTime = intent.getIntExtra("hrvt", 0);
					hrvArtefacts = intent.getIntExtra("artefacts", 0);
					
					float hrr = intent.getFloatExtra("hrr", 0);
					if(hrr >= 0) {
						sTracksInit.this.hrr = hrr;
						if(hrr > hrrMax) hrrMax = hrr;
						if(hrr < hrrMin || hrrMin == 0) hrrMin = hrr;
					}
							
					// SDNN
					sdnn = intent.getFloatExtra("sdnn", 0);
					float rmssd = intent.getFloatExtra("rmssd", 0);
					if(rmssd >= 0) {
						sTracksInit.this.rmssd = rmssd;
						// The log is taken only for a positive RMSSD; zero gives 0. For example,
						// an RMSSD of 40 gives ln 3.689 and a score of 3.689 × 15.384615 ≈ 56.75.
						// The min/max updates use the same zero-means-unset rule as heart rate.
						lnRmssd = rmssd <= 0.0f ? 0.0f : (float)Math.log(rmssd);
						hrvScore = lnRmssd * 15.384615f;
						if(rmssd > rmssdMax) rmssdMax = rmssd;
						if(rmssd < rmssdMin || rmssdMin == 0) rmssdMin = rmssd;
					}
					
					pnn50 = intent.getFloatExtra("pnn50", 0);

					// POWER
					power = intent.getIntExtra("pwr", 0);
					// powerMax only rises; it is not reset in this method.
					if(power > powerMax) powerMax = power;
					
					torque = intent.getFloatExtra("trq", 0);
					cadence = intent.getFloatExtra("cad", 0);
					sensorSpeed = intent.getFloatExtra("sensor_spd", 0);
					
					sensorDistance = intent.getFloatExtra("dst", 0);
					
					// The service counts time laps also with no track open; only an active track takes them.
					if(intent.getIntExtra("lap", -1) != -1 && trackActive) {
						addLap(lapMode);
					}
					
					// An accuracy of −1, the default when absent, means no fix. Only a fix builds
					// a Location and goes through updateLocation with all the altitude and
					// distance extras.
					gpsFix = acc >= 0.0f;
					if(acc >= 0.0f) {
						Location location = new Location("GPS");	
						location.setTime(time);
						location.setLongitude(lon);
						location.setLatitude(lat);
						location.setAltitude(alt);
						location.setSpeed(spd);
						location.setAccuracy(acc);
						updateLocation(location, gps_alt, srtm3_alt, baro_alt, srtm3_dist, home_dist, intent_speed, intent_heading);
					}
					else {
						// Without a fix, only the barometric altitude is kept, in slot 2, the same
						// index as the Elev-Baro chart series.
						altitudes[2] = baro_alt;
					}
					
					if(trackLoading) {
						log("TRACK LOADING: NO TIMER ACTION");
					}
					else {
						// The trackpoint's own timestamp drives the timer logic, in addition to
						// the once-per-second tick from initLayout.
						onTimerTick(time);	
					}
				}
				
				// The stop notice is shown and then dismissed by DialogDismissTask after 3000 ms.
				// The task gets the same Timer so it can cancel it afterwards.
				if(action.equals("STRACKS_SERVICE_STOP_SELF")) {
					DialogBuilder dialogBuilder = new DialogBuilder(sTracksInit.this, "sTracks Free");
					dialogBuilder.setMessage("Time limit reached " + System.currentTimeMillis());
					dialogBuilder.setPositiveButton("OK", null);
					
					dialogBuilder.display();
					
					final Timer timer = new Timer();
					timer.schedule(new DialogDismissTask(this, dialogBuilder, timer), 3000); 	
				}
            }
        };
		
		// The filter lists the four actions the receiver handles. From API 33 (TIRAMISU) the
		// receiver is registered as not exported, so only broadcasts from this app reach it.
		IntentFilter dfilter = new IntentFilter();
        dfilter.addAction("STRACKS_UPDATE_DEVICE_MESSAGE");
        dfilter.addAction("STRACKS_UPDATE_TRACKPOINT");
        dfilter.addAction("STRACKS_SERVICE_STOP_SELF");
        dfilter.addAction("sTracks_Provider_Track_Cmd");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mEventReceiver, dfilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(mEventReceiver, dfilter);
		}
		
		// Last Known Location
		String best_source = "gps";
    	// The newer of the GPS and network fixes wins. A missing fix counts as time 0, and a tie
    	// keeps GPS. For example, GPS at 1000 and network at 2000 selects network. lastLocation is
    	// later used by initLayout to center the map.
    	Location gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);	
    	Location net_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);	
    	long net_time = (net_loc == null) ? 0 : net_loc.getTime();
    	long gps_time = (gps_loc == null) ? 0 : gps_loc.getTime();
    	lastLocation = gps_loc;
    	if(net_time > gps_time) {
    		lastLocation = net_loc;
    		best_source = "net";
    	}
    	
    	log("");
    
    	if(lastLocation == null) {
        	log("Last Known Location: null");
    	}
    	else {
    		log("Last Known Location: " + best_source);
    		// Latitude and longitude are logged with six decimals; altitude and accuracy are
    		// rounded to whole numbers.
    		log( format("%.6f / %.6f / %3.0f acc: %.0f", lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAltitude(), lastLocation.getAccuracy()) );
    	}
    	
    	log("");
    	
    }

    /**
     * initLayout uses values that initActivity sets, including the inflater, the dp sizes,
     * pressureSensor, userAgent and lastLocation.
     */
    public void initLayout() {
    	
    	log("");
    	log("ACTIVITY START");
    	log("");
    	
    	log("layout_init ");
    	log("");

    	// The first non-zero of the three measurements becomes the status bar height. For example,
    	// a content top of 0, a frame top of 63 and a resource value of 72 give 63.
    	statusBarHeight = 0;
    	Window w = getWindow();
    	int contentViewTop = w.findViewById(Window.ID_ANDROID_CONTENT).getTop();
    	
		log("contentViewTop:    " + contentViewTop);
    	
    	Rect frameRect = new Rect();
    	w.getDecorView().getWindowVisibleDisplayFrame(frameRect);
		log("frameRect.top:     " + frameRect.top);
    	
    	int resource_height = 0;
    	int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    	if (resourceId > 0) {
    		resource_height = getResources().getDimensionPixelSize(resourceId);
    	}
    	log("resource_height:   " + resource_height);
    	
    	// take the first non-zero status bar height
		if(statusBarHeight == 0) statusBarHeight = contentViewTop; 
		if(statusBarHeight == 0) statusBarHeight = frameRect.top; 
		if(statusBarHeight == 0) statusBarHeight = resource_height;
    	
    	// In fullscreen mode there is no status bar to leave room for, so the height is reset to 0
    	// whatever was measured.
    	if((mainLayout.getSystemUiVisibility()&View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) statusBarHeight = 0;
    	log("status_bar_height: " + statusBarHeight);
    	
    	screenMarginTop = statusBarHeight;

    	log(""); 
    	log("title_height: dip = " + titleHeight);
    	log("title_height: pix = " + dpToPx(titleHeight));
    	
    	// The top margin is the status bar in pixels plus titleHeight converted from dp; for
    	// example, 63 + dpToPx(48) at 2 px per dp gives 159.
    	screenMarginTop += dpToPx(titleHeight);
    	
    	log("screen_margin_top: " + screenMarginTop);

    	headerLayout.setVisibility(View.GONE);
    	toolbarLayout.setVisibility(View.GONE);
    	footerLayout.setVisibility(View.GONE);
    	
    	// Pages 0–2 are empty containers, page 3 is the map, page 4 holds the bar charts, and
    	// pages 5–8 are separate inflations of one line-chart layout. Because each has its own
    	// view tree, the same ids such as Chart_LineHist resolve per page.
    	pageViews[0] = new LinearLayout(this);
    	pageViews[1] = new LinearLayout(this);
    	pageViews[2] = new LinearLayout(this);
    	
    	pageViews[3] = inflater.inflate(R.layout.map_view_big, null);
    	pageViews[4] = inflater.inflate(R.layout.centercurve_view, null);
    	pageViews[5] = inflater.inflate(R.layout.linechart1_view, null);
    	pageViews[6] = inflater.inflate(R.layout.linechart1_view, null);
    	pageViews[7] = inflater.inflate(R.layout.linechart1_view, null);  
    	pageViews[8] = inflater.inflate(R.layout.linechart1_view, null);

    	mapLayout = (RelativeLayout) ((LinearLayout)pageViews[3]).findViewById(R.id.map_view_big);
    	
    	translateText = (TextView)mapLayout.findViewById(R.id.translate);
    	translateText.setOnTouchListener(new TouchHighlightListener(this));
    	translateText.setOnClickListener(new TranslateClickListener(this));

    	attributionText = (TextView)mapLayout.findViewById(R.id.attribution);
    	attributionText.setOnTouchListener(new TouchHighlightListener(this));
    	attributionText.setOnClickListener(new AttributionClickListener(this));
    		
    	companyLogo = (ImageView)mapLayout.findViewById(R.id.company);
    	companyLogo.setOnTouchListener(new TouchHighlightListener(this));
    	companyLogo.setOnClickListener(new HereTermsClickListener(this));
    	
    	barChartPage = (LinearLayout)pageViews[4];  
    	altitudePage = elevationPage = (LinearLayout)pageViews[5]; 
    	pulsePage = heartRatePage = (LinearLayout)pageViews[6];
    	powerPage = (LinearLayout)pageViews[7]; 
    	speedPage = (LinearLayout)pageViews[8];
    	
    	// Linechart left/right Scroll  
    	ChartViewVerticalLabels labels; 
    	ImageButton btn; 
		// All line charts get the screen width minus 30 dp; for example, 1080 px at 3 px per dp
		// gives 990 px.
		int pixels = displayWidth - dpToPx(30f); 

		altitudeChart = elevationChart = (LineChartView)elevationPage.findViewById(R.id.Chart_LineHist);
		elevationChart.setContentDescription(elevationText);
		elevationTitle = (TextView)elevationPage.findViewById(R.id.chart_writings);
		elevationTitle.setText(elevationText);
		
		btn = (ImageButton) elevationPage.findViewById(R.id.imgbut_scroll);
		btn.setOnClickListener(new CycleClickListener(this));
		if(!developerMode) btn.setVisibility(View.GONE);		

		elevationChart.getLayoutParams().width = pixels;

		labels = (ChartViewVerticalLabels) elevationPage.findViewById(R.id.ChartLabelsView1); 
		
		btn = (ImageButton) elevationPage.findViewById(R.id.imgbut_ZoomMinus);
    	btn.setOnClickListener(new ResetZoomClickListener(this));
    	btn = (ImageButton) elevationPage.findViewById(R.id.imgbut_ZoomPlus);
    	btn.setOnClickListener(new ZoomInClickListener(this));
		
    	// The last matching rule wins. A working barometer that is enabled beats SRTM, which beats
    	// GPS, so the source is 2, 1 or 0.
    	elevationSource = 0;
    	
    	if(srtmEnabled) { 
    		elevationSource = 1;
    	}
    	
    	if(pressureSensor != null && barometerEnabled) {
    		elevationSource = 2;
    	}
    	
    	elevationChart.setLabelsView(labels);
    	elevationTitle.setText(elevationText);
    	elevationChart.setTextSize(0.1f);

		// The order of addSeries sets the series index: 0 GPS, 1 SRTM3, 2 barometer, 3 course.
		// That is why elevationSource can be used as a series index below.
		elevationChart.addSeries("Elev-GPS", 	0xFFFFFF77, 	0, 		displayWidth/240f);
		elevationChart.addSeries("Elev-SRTM3", 	0xFF5555FF, 	0, 		displayWidth/240f);
		elevationChart.addSeries("Elev-Baro", 	0xFFFFFF55, 	0, 		displayWidth/240f); 
		elevationChart.addSeries("Elev-Course",	0xFFFFFFFF,		0x80FFFFFF, displayWidth/240f); 

		// Only the selected source series and the course series are made visible, and the source
		// series gets the translucent fill.
		altitudeProfile = elevationCurve = elevationSource;
		elevationChart.setSeriesVisible(elevationCurve,true);
    	elevationChart.setSeriesVisible(3,true);
		elevationChart.setSeriesBackground(elevationSource, 0x80FFFFFF);
		
		elevationChart.setScrollable(true);
		elevationChart.setGrid(9,100);
	    elevationChart.setLabelCount(11);
	    
	    // For imperial units, distance along the x axis is scaled from km to miles and height from
	    // metres to feet.
	    if(unitSystem == 1) {
	    	elevationChart.setXFactor(0.621371192);		// set speed unit
	    	elevationChart.setYFactor(3.280839895);		// set height unit
	    }

	    // Linechart left/right Scroll    E
		speedChart = (LineChartView)speedPage.findViewById(R.id.Chart_LineHist);
		speedChart.setContentDescription(speedText);
		speedTitle = (TextView)speedPage.findViewById(R.id.chart_writings);
		speedTitle.setText(speedText);
		
		btn = (ImageButton) speedPage.findViewById(R.id.imgbut_scroll);
		if(!developerMode) btn.setVisibility(View.GONE);		

		speedChart.getLayoutParams().width = pixels;

		labels = (ChartViewVerticalLabels) speedPage.findViewById(R.id.ChartLabelsView1); 
		
		btn = (ImageButton) speedPage.findViewById(R.id.imgbut_ZoomMinus);
    	btn.setOnClickListener(new ResetZoomClickListener(this));
    	btn = (ImageButton) speedPage.findViewById(R.id.imgbut_ZoomPlus);
    	btn.setOnClickListener(new ZoomInClickListener(this));
		
	    speedChart.setLabelsView(labels);
	    speedTitle.setText(speedText);
	    speedChart.setTextSize(0.1f);
	    
	    speedChart.addSeries("Current Speed",		0xFF2050F0,	0x80FFFFFF, displayWidth/360);	
    	speedChart.addSeries("Average Speed",		0xFFFFFF00, 0, 		displayWidth/360*2f);
		
		speedChart.setScrollable(true);
		speedChart.setGrid(12,5);
		speedChart.setLabelCount(12); 
	    // The speed axis starts at 0 to 60 with a grid step of 5, which gives the 12 labels set
	    // above.
	    speedChart.setRange(0,60);
	    
	    if(unitSystem == 1) {
	    	speedChart.setXFactor(0.621371192);		// set kilometer to miles
	    	speedChart.setYFactor(0.621371192);
	    }

	    //
	    // HEART RATE
	    //
	    
		heartRateChart = (LineChartView)heartRatePage.findViewById(R.id.Chart_LineHist);
		heartRateChart.setContentDescription(heartRateText);
		heartRateTitle = (TextView)heartRatePage.findViewById(R.id.chart_writings);
		heartRateTitle.setText(heartRateText);
		
		btn = (ImageButton) heartRatePage.findViewById(R.id.imgbut_scroll);
		if(!developerMode) btn.setVisibility(View.GONE);		

		heartRateChart.getLayoutParams().width = pixels;

		labels = (ChartViewVerticalLabels) heartRatePage.findViewById(R.id.ChartLabelsView1); 
		
		btn = (ImageButton) heartRatePage.findViewById(R.id.imgbut_ZoomMinus);
    	btn.setOnClickListener(new ResetZoomClickListener(this));
    	btn = (ImageButton) heartRatePage.findViewById(R.id.imgbut_ZoomPlus);
    	btn.setOnClickListener(new ZoomInClickListener(this));
		
	    heartRateChart.setLabelsView(labels);
	    heartRateTitle.setText(heartRateText);
	    heartRateChart.setTextSize(0.1f);

	    heartRateChart.addSeries("Current Heartrate",	0xFF2050F0,	0x80FFFFFF, 	displayWidth/360);
	    heartRateChart.addSeries("Average Heartrate",	0xFFFFFF00, 	0, 		displayWidth/360*2f);
	    
	    heartRateChart.setGrid(12,5);
		
	    heartRateChart.setLabelCount(11);
		
		heartRateChart.setScrollable(true);
	    
	    if(unitSystem == 1) {
	    	heartRateChart.setXFactor(0.621371192);		// set kilometer to miles
	    	heartRateChart.setYFactor(1.0);
	    }

	    //
	    // POWER
	    //
	    
		cadenceChart = powerChart = (LineChartView)powerPage.findViewById(R.id.Chart_LineHist);
		powerChart.setContentDescription(powerText);
		TextView chart_writings = (TextView)powerPage.findViewById(R.id.chart_writings);
		chart_writings.setText(powerText);
		
		btn = (ImageButton) powerPage.findViewById(R.id.imgbut_scroll);
		if(!developerMode) btn.setVisibility(View.GONE);		

		powerChart.getLayoutParams().width = pixels;

		labels = (ChartViewVerticalLabels) powerPage.findViewById(R.id.ChartLabelsView1); 
		
		btn = (ImageButton) powerPage.findViewById(R.id.imgbut_ZoomMinus);
    	btn.setOnClickListener(new ResetZoomClickListener(this));
    	btn = (ImageButton) powerPage.findViewById(R.id.imgbut_ZoomPlus);
    	btn.setOnClickListener(new ZoomInClickListener(this));
		
	    powerChart.setLabelsView(labels);
	    chart_writings.setText(powerText);
	    powerChart.setTextSize(0.1f);

	    powerChart.addSeries("Current Power",	0xFF2050F0,	0x80FFFFFF, 	displayWidth/360);
	    powerChart.addSeries("Average Power",	0xFFFFFF00, 	0, 		displayWidth/360*2f);
	    
	    powerChart.setRange(0,300);
	    powerChart.setGrid(12,50);
	    powerChart.setLabelCount(11);
		powerChart.setScrollable(true);
	    
	    if(unitSystem == 1) {
	    	powerChart.setXFactor(0.621371192);		// set kilometer to miles
	    	powerChart.setYFactor(1.0);
	    }

	    // Each bar chart has aliases, and its labels and titles are stored under two names each,
	    // so code using either name reaches the same views.
	    gpsBarChart = barChart1 = (BarChartView)barChartPage.findViewById(R.id.bar1);
	    gpsCount = barLabelLeft = (TextView)barChartPage.findViewById(R.id.hor_left);
	    filterCount = barLabelRight = (TextView)barChartPage.findViewById(R.id.hor_right);
		barLabelLeft.setText(barChartText);

		barChart1.addSeries("Data", 0xFFCC0077, 0, displayWidth/360);
	    barChart1.setRange(0,barMax);
	    barChart1.setMargin(0.14f);
	    barChart1.setTextSize(0.11f);
	    // The bar spacing scales with the bar count; for example, 24 bars gives 12/24 = 0.5.
	    barChart1.setBarSpacing(12f/barCount, 1.0f);
	    
	    // One Y label is added every 5 units from the top down, with text on every second step
	    // only. For example, barMax 50 gives 11 labels: 50, blank, 40, blank, 30, blank, 20,
	    // blank, 10, blank, 0.
	    int steps = barMax / 5;
	    for(int m=0; m<=steps; m++) {
	    	if(m%2==0) barChart1.addYLabel(format("%d", barMax-5*m));
	    	else barChart1.addYLabel("");
	    } 
	    for(int m=0; m<barCount; m++) {
	    	barChart1.addXLabel(" ");
	    }
	    
		filterBarChart = barChart2 = (BarChartView)barChartPage.findViewById(R.id.bar2);
	    gpsTitle = barTitleTop = (TextView)barChartPage.findViewById(R.id.chart_writings_top);
	    filterTitle = barTitleHor = (TextView)barChartPage.findViewById(R.id.chart_writings_hor);
		barTitleTop.setText(barChartText);
		barTitleTop.setText(barChartText);

		barChart2.addSeries("Data", 0xFFCC0077, 0, displayWidth/360);
	    barChart2.setRange(0,barMax);
	    barChart2.setMargin(0.14f);
	    barChart2.setTextSize(0.11f);
	    barChart2.setBarSpacing(12f/barCount, 1.0f);
	    
	    // The second bar chart gets the same axis setup, so both charts share one scale.
	    steps = barMax / 5;
	    for(int m=0; m<=steps; m++) { 
	    	if(m%2==0) barChart2.addYLabel(format("%d", barMax-5*m));
	    	else barChart2.addYLabel("");
	    }
	    
	    for(int m=0; m<barCount; m++) {
	    	barChart2.addXLabel(" ");
	    }
    	
	    barChart2.setOnClickListener(new BarChartClickListener(this));
		
	    mapContainer = (LinearLayout) mapLayout.findViewById(R.id.osm_map);
	    
	    // External storage is used for map tiles only when the user chose it and initFolders found
	    // a secondary storage; otherwise the internal maps folder is used.
	    File mapDir = mapsDir;
	    if(useExternalMaps && externalMapsDir != null) mapDir = externalMapsDir;
	    
    	log("setup_map");
    	log("maps_dir = " + mapDir.getPath());
    	
		// The map view is the shared target of trackView, mapController and mapView. It starts at
		// zoom 14 and is centered on the last known location when there is one.
		trackView = mapController = mapView = new TrackMapView(this, this, mapSource, mapDir); 
    	
    	setMapSource(mapSource);
    	mapView.setDebug(developerMode);
    	mapView.setUserAgent(userAgent); 
    	mapView.setRadarSource(radarSource);

    	mapView.setZoom(14);
    	
    	mapView.postInvalidate();
    	
    	if(lastLocation != null) mapView.setCenter(lastLocation.getLatitude(), lastLocation.getLongitude()); 
    	
    	mapContainer.addView(mapView, 0); 
    	mapView.setOnTouchListener(new MapGestureListener());
    	progressWindow = new ProgressWindow(this);
    	downloadProgress = new DownloadProgressListener(this, progressWindow);
    	
    	// The overlay draws the track, course, markers and position on the map. Its position
    	// starts at the last known location, or at homeLocation when none is known.
    	trackOverlay = new TrackListener(this,mapView);
    	
    	mapView.setOverlay(trackOverlay);
    	setMapSource(mapSource);
    	
    	if(lastLocation != null) trackOverlay.setPosition(lastLocation, true);
    	else trackOverlay.setPosition(homeLocation, true);

    	trackOverlay.setTrackColor(trackColor);
    	// With less than 32 MB of heap, the image size is set to 0 instead of the configured
    	// value.
    	if(maxMemory >= 32) {
    		trackOverlay.setImageSize(imageSize);	
    	}
    	else {
    		trackOverlay.setImageSize(0);	
    	}
    	
    	trackOverlay.setTrackWidth(trackWidth);
    	trackOverlay.setCourseColor(courseColor);
    	trackOverlay.setCourseWidth(courseWidth);
    	trackOverlay.setPointSize(markerSize);
    	
    	// A dark map style gets a fixed position colour instead of the configured one, to keep the
    	// marker visible.
    	if(mapView.isDark()) {
    		trackOverlay.setPositionColor(0xFFFFFF00);
    	}
    	else {
    		trackOverlay.setPositionColor(positionColor);
    	}
    	
    	trackOverlay.setMarkerColor(markerColor);
    	trackOverlay.setShowTrack(showTrack);
    	trackOverlay.setShowCourse(showCourse);
    	
    	trackOverlay.setHomeLocation(homeLocation);
    	
    	Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.vetticurve);
    	trackOverlay.setMarkerBitmap(bitmap);

    	bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_trackp);
    	trackOverlay.setTrackPointBitmap(bitmap);
    	
        // The button height is a ninth of the screen height in dp, capped at 70. In multi-window
        // mode, heights below 48 become 48 and heights from 48 to 57 become 58. For example, 640
        // dp gives 71, capped to 70, while 300 dp in a window gives 33, raised to 48.
        buttonHeight = (int)(displayHeightDp/9f);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	        if(isInMultiWindowMode()) {
	        	if(buttonHeight < 48) buttonHeight = 48;
	        	else if(buttonHeight < 58) buttonHeight = 58;
	        }
        }
        
        if(buttonHeight > 70) buttonHeight = 70;
        
        // The text size is 40% of the button height, with a minimum of 23; for example, 70 gives
        // 28, while 48 gives 19, which becomes 23.
        buttonTextSize = (int)(buttonHeight/2.5f);
        if(buttonTextSize < 23) buttonTextSize = 23;
        
        log("button_height  = " + buttonHeight);
        log("button_text_sz  = " + buttonTextSize);

        // Each bottom button has a second field name, and each has both a click and a long-click
        // listener.
        leftButton = layoutButton1 = (Button)findViewById(R.id.button_layout_1);
        layoutButton1.setContentDescription("Button 1");
    	layoutButton1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonTextSize);
    	layoutButton1.getLayoutParams().height = dpToPx(buttonHeight);
    	layoutButton1.setOnClickListener( new LayoutDecrementClickListener(this));
		layoutButton1.setOnLongClickListener( new LayoutLongClickListener(this));

        middleButton = layoutButton2 = (Button)findViewById(R.id.button_layout_2);
        layoutButton2.setContentDescription("Button 2");
    	layoutButton2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonTextSize);
    	layoutButton2.getLayoutParams().height = dpToPx(buttonHeight);
    	layoutButton2.setOnClickListener( new LayoutToggleClickListener(this));
    	layoutButton2.setOnLongClickListener( new LayoutConfigLongClickListener(this));
    	
        rightButton = layoutButton3 = (Button)findViewById(R.id.button_layout_3);
        layoutButton3.setContentDescription("Button 3");
    	layoutButton3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonTextSize);
    	layoutButton3.getLayoutParams().height = dpToPx(buttonHeight);
    	layoutButton3.setOnClickListener( new Button3ClickListener(this));
    	layoutButton3.setOnLongClickListener( new Button3LongClickListener(this));
    	    	
    	updateButtons();
    	
    	weatherButton = (ImageButton)mapLayout.findViewById(R.id.Wetter);
    	// The weather icon is the sun drawable tinted through tintBitmap with the given colour
    	// values and full opacity.
    	weatherButton.setImageBitmap(tintBitmap(R.drawable.ic_sun, 80, 80, 80, 1.0f));
    	weatherButton.setContentDescription("Wetter");
    	weatherButton.setOnClickListener( new WeatherClickListener(this));
    	
     	mapHomeButton = (ImageButton)mapLayout.findViewById(R.id.Home);
    	mapHomeButton.setContentDescription("Home");
    	mapHomeButton.setOnClickListener( new HomeClickListener(this));
    	
     	goToButton = searchButton = (ImageButton)mapLayout.findViewById(R.id.Haus);
    	searchButton.setContentDescription("Suche");
    	searchButton.setOnClickListener( new SearchClickListener(this));
    	
     	lockButton = (ImageButton)mapLayout.findViewById(R.id.imgbut_Lock);
    	lockButton.setContentDescription("Lock");
    	lockButton.setOnClickListener( new LockClickListener(this));
    	
     	compassButton = modeButton = (ImageButton)mapLayout.findViewById(R.id.Modus);
    	modeButton.setContentDescription("Modus");
    	modeButton.setOnClickListener( new ViewModeClickListener(this));
    	
    	menuAnchor = nextButton = menuButton = (ImageButton)mapLayout.findViewById(R.id.imgbut_Menu);
    	menuButton.setContentDescription("Menu");
    	menuButton.setOnClickListener( new MapLayerClickListener(this));
    	
     	zoomOutButton = (ImageButton)mapLayout.findViewById(R.id.imgbut_ZoomMinus);
    	zoomOutButton.setContentDescription("Zoom Out");
    	zoomOutButton.setOnClickListener( new ZoomOutClickListener(this));
    	
    	zoomInButton = (ImageButton)mapLayout.findViewById(R.id.imgbut_ZoomPlus);
    	zoomInButton.setContentDescription("Zoom In");
    	zoomInButton.setOnClickListener( new MapZoomInClickListener(this));
    	
    	centerButton = zoomFitButton = (ImageButton)mapLayout.findViewById(R.id.img_track);
    	zoomFitButton.setContentDescription("Zoom Fit");
    	zoomFitButton.setOnClickListener( new ZoomFitClickListener(this));
    	
    	initControls();

    	log("load layout");
    	// The page settings are restored from the preferences. Without a saved data_fields_0
    	// entry, resetLayout runs first to provide the defaults.
    	SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    	
		fieldMargin = prefs.getInt("data_field_margin", 0);
		fieldRadius = prefs.getInt("data_field_radius", 0);
		fieldBorder = prefs.getInt("data_field_border", defaultFieldBorder);
		if (!prefs.contains("data_fields_0")) resetLayout();

    	for(int m=0; m<pageViews.length; m++) {
    		pageVisible[m] = prefs.getBoolean("view_visible_"+ m, defaultPageVisible[m]);
    		log( format("view  %d  visible = %b",m,pageVisible[m]) );
    		// Layout and colours are read only on a fresh install or after upgrading from build
    		// 1670 or later. For earlier builds the defaults are kept, while visibility and the
    		// single fields are still read.
    		if(!upgraded || previousBuild >= 1670) {
    			pageLayout[m] = prefs.getInt("data_fields_"+ m, defaultPageLayout[m]); 
    			pageColors[m][0] = prefs.getInt("data_bg_clr1_"+ m, defaultPageColors[m][0]); 
    			pageColors[m][1] = prefs.getInt("data_bg_clr2_"+ m, defaultPageColors[m][1]); 
    		}
    		// Each page has 12 field slots. A stored −1, or a missing key, keeps the value already
    		// in pageFields.
    		for(int n=0; n<12; n++) {
    			int fieldId = prefs.getInt( format("field-%d-%d", m,n), -1); 
    			if(fieldId >= 0) pageFields[m][n] = fieldId;
    		}
    	}

    	if(!upgraded || previousBuild >= 1690) {
    		// Stored button actions outside 0–16 are ignored and the default for that slot is
    		// kept.
    		for(int m=0; m<buttonActions.length; m++) {
    			int action = prefs.getInt( "button_action_" + m, -1);
    			if(action >= 0 && action < 17) buttonActions[m] = action;
    		}
    	}
    	
        // On an upgrade from a build before 1793, button slot 10 is set to action 12 whatever was
        // stored.
        if(upgraded && previousBuild < 1793) { 
        	buttonActions[10] = 12;
        }
    	
    	updateButtons();
    	
    	// saveLayout runs after the merge, so the values combined from the preferences and the
    	// defaults are saved again.
    	saveLayout();
    	
    	// Every slot 0–8 was filled earlier in this method, so buildPage runs for each page. The
    	// null check only matters if a slot is left empty.
    	for(int m=0; m<pageViews.length; m++) {
    		if(pageViews[m] != null) buildPage(m);
    	}
    	
    	currentPage = 0;
    	updateButtons();
	    
    	// The pager is created before the ready flags are set and before updateValues, so the
    	// value updates find the finished pages.
    	initPager(); 
		layoutReady = pagerReady = true;   
		
		updateValues();

		setScreenBrightness(screenBrightness);
    	    	
    	startView.setVisibility(View.GONE);
    	showPager();
    	headerLayout.setVisibility(View.VISIBLE); footerLayout.setVisibility(View.VISIBLE);
    	
    	// The service is connected and then sent "connect", which is when trackpoint and device
    	// broadcasts start arriving at the receiver from initActivity.
    	connectService(true);
    	
    	log("startDataService: connect");
    	sendServiceCommand("connect", null, null);
    	
    	// tick once per second of system time
		lastTickSecond = 0L;
		// The timer runs for 1024 × 1048576 ms, about 12.4 days, polling every 250 ms. Rounding
		// the time to whole seconds means onTimerTick fires once per second; for example, 1000.4 s
		// counts as 1000 and 1000.5 s as 1001.
		tickTimer = new CountDownTimer(1024*1048576,250) {
			public void onTick(long millisUntilFinished) {

				long now = Math.round((double)System.currentTimeMillis()/1000.0);
				
				if( now != lastTickSecond) {
					lastTickSecond = now;
					if(!trackLoading) {
						onTimerTick(now*1000);
					}
				}
			}
			public void onFinish() {

			}
		};
		
		// check if unsend crash report and send it once more
		if( !userName.equals("") && crashReportFile.exists() ) {
			showMessage("Sending Crash Report");
			AuthRequest request = new AuthRequest(this,null,appVersion);
			request.setHost( serverHost );
			request.setPort( 9667 );
			request.setPath( serverPath );
			request.setUser( userName );
			request.setCheck( "no_check" );
			new CrashReportTask(this,request).start();
		}
		
		 // The update check runs on a background thread because it makes network requests. The
		 // release notes and the power saving notice are shown only when no update was started.
		 new BackgroundTask() {
			 
			 @Override
			public void doWork() {

				// check for updates
				boolean update_started = false;
				if(playStoreVersion == 0) {

					updater.setUrl(updateUrl);
					updater.setParams("");
					if(antAvailable == 1 && antPluginsVersion != null) {
						updater.addParam("&ant="+ antPluginsVersion);
					}
					updater.addParam("&msg=start");
					
					float server_version = updater.getRemoteVersion();
					
					log("");
					log("check for updates");
					log("client_version = " + appVersion);
					log("remote_version = " + server_version);
					log("");
					
					// A higher server version starts a normal update. On the one device model
					// named here with ANT+ available, the ANT+ sensors are stopped first and
					// AntStopUpdateTask runs the update.
					if(server_version > appVersion) {
						log("normal update");
						update_started = true;
						if(antAvailable == 1 && Build.DEVICE.equals("smultron")) {
							sendServiceCommand("ant_stop", "all", null);
							new AntStopUpdateTask(sTracksInit.this, server_version).start();
						}
						else {
							updater.startUpdate(true, server_version);
						}
					}
					else {
						if(developerMode) {
							updater.setUrl(develUpdateUrl);
							// The developer update looks up the app name that matches the package
							// suffix, devel or full.
							if(packageName.endsWith("devel")) updater.setAppName("stracks_devel");
							if(packageName.endsWith("full")) updater.setAppName("stracks_full");
							
							String server_release = updater.getRemoteRevision();
							String current_time  = buildDate;
							String server_time = updater.getRemoteBuildTime();
							log("");
							log("check for developer updates");
							log("local_revision  = " + revision);
							log("remote_revision = " + server_release);
							log("");
							log("local_build_time  = " + current_time);
							log("remote_build_time = " + server_time);
							log("");
							// Revision and build time are compared as strings, so either one being
							// later in text order counts as newer; for example, "1000" is newer
							// than "0999", but "999" would count as newer than "1000".
							if(server_release.compareTo(revision) > 0 || server_time.compareTo(current_time) > 0) {
								log("developer update");
								update_started = true;
								if(antAvailable == 1 && Build.DEVICE.equals("smultron")) {
									sendServiceCommand("ant_stop", "all", null);
									new AntStopDevelUpdateTask(sTracksInit.this).start();
								}
								else {
									updater.startUpdate(true, -1);
								}
							}
						}
					}
				} 
					
				// The release notes take priority over the power saving notice. The notice is only
				// built, on the UI thread, when the system's power save mode is on, on API 21
				// (Lollipop) and later.
				if(!update_started) {
					if(showReleaseNotes) {
						showFile(releaseNotesFile, false); 
					} 
					else {
						PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
						// The dialog is built on the UI thread: a dialog needs its looper.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && powerManager.isPowerSaveMode()) handler.post(() -> {
							DialogBuilder dbld = new DialogBuilder(sTracksInit.this, "Energiesparmodus");
							dbld.setMessage("Ein aktivierter Energiespar-\nmodus kann zu Problemen\nbei der Datenaufzeichnung\nführen. Bitte deaktivieren\nSie den Energiesparmodus\nin den Systemeinstellungen.\n");
							dbld.setPositiveButton(okText, new BatterySettingsClickListener(sTracksInit.this));
							dbld.setNegativeButton(cancelText, null);
							new PostDialogRunnable(sTracksInit.this,dbld).run();
						});
						
					}
				}
			}
		}.start();

    }
    
    /**
     * initFolders must run before any log() call writes to the file, because it opens logWriter.
     */
    public void initFolders() {
    	
    	sdRoot = Environment.getExternalStorageDirectory();
    	filesDir = getFilesDir();
		extFilesDir = getExternalFilesDir(null);
		externalSdRoot = null;
		externalFilesDir = null;

		// The first non-null entry of getExternalFilesDirs that differs from the primary external
		// files dir is taken as the secondary storage. Its root is the path before "/Android/";
		// for example, /storage/sdcard1/Android/data/app/files gives /storage/sdcard1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			File[] external_files = getExternalFilesDirs(null);
			for(File external_file : external_files) {
				// an unmounted or unavailable storage gives a null entry
				if(external_file == null) continue;
				String dirname = external_file.getPath();
				if(extFilesDir != null && extFilesDir.getPath().equals(dirname)) continue;
				externalFilesDir = external_file;
				int k = dirname.indexOf("/Android/");
				if(k != -1) {
					externalSdRoot = new File(dirname.substring(0,k));
				}
				break;
			}
		}

    	// All app data goes under the internal files directory; only map tiles can also go to
    	// external storage.
    	programFolder = filesDir;
    	
    	// OSM Maps
		mapsDir = new File(programFolder,"maps");
		externalMapsDir = null;
		if(externalFilesDir != null) externalMapsDir = new File(externalFilesDir,"maps");
		
    	tmpDir = new File(programFolder,"tmp");
    	logDir = new File(programFolder,"log");
    	gpsDir = new File(programFolder,"gps");
    	exportDir = new File(programFolder,"export");
    	
    	tracksDir = new File(programFolder,"Tracks");
    	tracksTrashDir = new File(tracksDir,"Trash");
    	tracksServerDir = new File(tracksDir,"Server");
    	
    	coursesDir = new File(programFolder,"Courses");
    	coursesTrashDir = new File(coursesDir,"Trash");
    	coursesServerDir = new File(coursesDir,"Server");
    	
    	waypointDir = wayPointsDir = new File(programFolder,"WayPoints");

    	photoDir = fotosDir = new File(programFolder,"Fotos");
    	
    	srtmDirectory = srtm3Dir = new File(programFolder,"srtm3");
		
		// mkdir creates one level only, so each parent folder is created before its Trash and
		// Server subfolders.
		if(!tracksDir.exists()) tracksDir.mkdir();
		if(!tracksTrashDir.exists()) tracksTrashDir.mkdir();
		if(!tracksServerDir.exists()) tracksServerDir.mkdir();
		if(!coursesDir.exists()) coursesDir.mkdir();
		if(!coursesTrashDir.exists()) coursesTrashDir.mkdir();
		if(!coursesServerDir.exists()) coursesServerDir.mkdir();
		if(!exportDir.exists()) exportDir.mkdir();
		if(!wayPointsDir.exists()) wayPointsDir.mkdir();
		if(!mapsDir.exists()) mapsDir.mkdir();
		if(!logDir.exists()) logDir.mkdir();
		if(!gpsDir.exists()) gpsDir.mkdir();
		if(!srtm3Dir.exists()) srtm3Dir.mkdir();
		if(!fotosDir.exists()) fotosDir.mkdir();
    	if(!tmpDir.exists()) tmpDir.mkdir();
    	
    	if(externalMapsDir != null && !externalMapsDir.exists()) externalMapsDir.mkdir();
    	
    	releaseNotesFile = new File(programFolder,"Release-Notes.txt");
		// trackFile and gpsFile name the same file; backupFile and recoveryFile name the same
		// file.
		trackFile = gpsFile = new File(gpsDir,"current_track.gps");
		backupFile = recoveryFile = new File(gpsDir,"current_track.xml");
		currentCourseFile = new File(programFolder,"current_course.trk");
		logFile = new File(logDir,"logfile.txt");
		logFileSave = new File(logDir,"logfile_save.txt");
		serviceLogFile = new File(logDir,"service_log.txt");

		new File(logDir,"tracklist_log.txt");
		
		crashReportFile = new File(programFolder,"crash_report.txt");
		// An uncaught exception writes its stack trace to the crash report, then goes on to the handler before;
		// the handler is installed once and writes to the latest crash report file.
		if (crashFile == null) {
			final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
				try (java.io.PrintWriter out = new java.io.PrintWriter(new FileWriter(crashFile))) { e.printStackTrace(out); }
				catch (java.io.IOException ignored) { }
				if (previousHandler != null) previousHandler.uncaughtException(thread, e);
			});
		}
		// The handler installed above reads this static field when a crash happens, so each call
		// here redirects crash output to the current crashReportFile without installing a second
		// handler.
		crashFile = crashReportFile;
    	crashReportLogFile = new File(logDir,"crash_report.txt");    

		// Log Buffer initialisieren
		if(logFile.exists()) logFile.renameTo(logFileSave);
    	
    	// Renaming the old log beforehand keeps one previous log in logFileSave. The new writer
    	// truncates logfile.txt, and if it cannot be opened, logWriter is null.
    	try {
    		logWriter = new BufferedWriter(new FileWriter(logFile, false));
    	} catch (Exception e) {
    		logWriter = null;
    	}
    	
    	String now = DateFormatter.format("dd.MM.yyyy HH:mm:ss",new GregorianCalendar().getTime());
    	
    	// The build time in milliseconds is formatted as dd.MM.yyyy HH:mm:ss for the log header.
    	Date builddate = new Date(buildTime);
    	SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		String strDate = sdf.format(builddate);
    	
    	log("");
    	log(now);
    	log("");
    	log("elapsed time: " + (System.currentTimeMillis() - startTime) + " msec");
    	log("");
    	log("------------------------------");
    	log(format("sTracks  %.3f", appVersion));
    	log("------------------------------");
    	log(packageName);
    	log("");
    	log("Version:      " + appVersion);
    	log("Revision:     " + revision);
    	log("Build Time:   " + strDate);
		log("Target SDK:   " + targetSdk);
		log("Play Store:   " + playStoreVersion);
    	log("");
    	
    	// external folders
		logFolder("sd_root", sdRoot);
    	log("");
    	logFolder("files_dir", filesDir);
    	log("");
    	logFolder("ext_files_dir",extFilesDir);
    	log("");
    	logFolder("external_sd_root",externalSdRoot);
    	log("");
    	logFolder("external_files_dir",externalFilesDir);
    	log("");
    	logFolder("program_folder", programFolder);
    	log("");
    	
    	// The legacy folder is sTracks in the storage root; its data is copied into the internal
    	// folders at most once.
    	final File dos_container = new File(sdRoot,"sTracks");
    	
    	// copy files CHECK
    	logFolder("Legacy folder", dos_container);
    	log("");
    	log("CHECK: copy data ?");
    	final File copied_tag = new File(programFolder,"copied.tag");
    	
    	// Copying needs three conditions in this order: no copied.tag yet, WRITE_EXTERNAL_STORAGE
    	// granted, and the legacy folder present. Each failed check is logged with its reason.
    	if(copied_tag.exists()) {
    		log("");
    		log("NO: Tag-File exists.");
    	}
    	else {
    		if(!permissions.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
    			log("");
    			log("NO: missing permission (WRITE_EXTERNAL_STORAGE)");
    		}
    		else {
	    		if(!dos_container.exists()) {
	    			log("");
	    			log("NO: Legacy Folder does not exist.");
	    		}
	    		else {	
	    			log("");
	    			log("YES: Copy Data");
	    			
	    			showMessage("Copy Data");
	    			
				// The four folders are copied on a background thread. The tag file is created only
				// after the copies, so a failure creating it leads to another copy on the next
				// start.
				new BackgroundTask() {
		    			@Override
						public void doWork() {
		    				File dir = new File(dos_container,"Tracks");
							copyFolder(dir, tracksDir);
			    			dir = new File(dos_container,"Courses");
							copyFolder(dir, coursesDir);
							dir = new File(dos_container,"WayPoints");
							copyFolder(dir, wayPointsDir);
							dir = new File(dos_container,"srtm3");
							copyFolder(dir, srtm3Dir);
			    			
			    			try {
			    				copied_tag.createNewFile();
			    			} catch (Exception e) { }
		    			}
		    		}.start();
    			}
    		}
    	} 
    }
         
}
