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
import com.cyratia.widgets.DataView;
import com.cyratia.widgets.MyScrollView;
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
 * The user's account on the server and on Strava.
 */
public abstract class sTracksAccount extends sTracksConfig
{

/** The fitness-sync account link; it connects only when syncAccount is set. */
class SyncClient
{
    void connect()
    { log("sync: " + syncAccount); }
}

final SyncClient syncClient = new SyncClient();

/** The e-mail field of the password-reset dialog, run by TimedActionTask. */
static class AccountOwner
{
    final EditText emailField;
    final sTracksAccount account;

    AccountOwner(sTracksAccount account, EditText emailField)
    { this.account = account; this.emailField = emailField; }
}

/** A login request and the screen that waits for it. */
static class LoginOwner
{
    final AuthRequest request;
    final sTracksAccount outer, owner;

    LoginOwner(sTracksAccount outer, AuthRequest request)
    { this.outer = outer; this.owner = outer; this.request = request; }
}


void updateLoginStatus() {
    if (loginMessage1 != null) loginMessage1.setText(userName.equals("") ? noAccountText : userName);
}

void updateAccountUi() {
    stravaToken = stravaAccessToken;
    stravaAccountName = stravaUserName;
    updateLoginStatus();
}

void saveStravaState(boolean write) {
    SharedPreferences.Editor e = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
    e.putString("strava_access_token", stravaAccessToken);
    e.putString("strava_refresh_token", stravaRefreshToken);
    e.putLong("strava_expires_at", stravaExpiresAt);
    e.putString("strava_user", stravaUserName);
    if (write) e.commit(); else e.apply();
}

// state
String stravaUserName;
String stravaRefreshToken;
long stravaExpiresAt;
String stravaAccessToken;
String serverUrl;
String noAccountText = "no account";
String logoutText = "Logout";
String loginText = "Login";
TextView loginResultText;
TextView loginMessage2;
TextView loginMessage1;
Button loggedInUpToButton;
String develUpdateUrl;
Button checkServerVersionButton;
String accountEmail;
AuthHelper authHelper;
String emailMissingText = "Please enter your e-mail address.";
String passwordSentText = "The new password has been sent.";
String sTracksAccountName;
String serverPath;
String srtmServer;
String stravaAccountName;
StravaClient stravaClient;
String stravaToken;
String syncAccount = "";
String updateUrl;
WorkoutModel updater;

}
