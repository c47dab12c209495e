/*
 * Adds account handling on top of the settings layer. The login dialog builds an authentication
 * request for the configured server and hands it to a background LoginTask. The Strava tokens,
 * expiry and user name are written to the shared preferences file and read back with the other
 * settings. readSettings loads the base settings first, then the Strava values, and copies them
 * into the fields the account screen shows. AccountOwner and LoginOwner just carry references for
 * those tasks.
 */
package com.cyratia.stracks;

import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.LinearLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dialogs.DialogBuilder;
import model.WorkoutModel;
import net.AuthRequest;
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
    /**
     * Only writes syncAccount to the log through log().
     */
    void connect()
    { log("sync: " + syncAccount); }
}

/**
 * One per account object, created when the activity is built.
 */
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
    /**
     * Both outer and owner refer to the account passed to the constructor.
     */
    final sTracksAccount outer, owner;

    LoginOwner(sTracksAccount outer, AuthRequest request)
    { this.outer = outer; this.owner = outer; this.request = request; }
}

// The login form behind the accounts dialog's Login button; LoginTask checks it on the server.
void showLoginDialog() {
    // The dialog's title is loginText, and its two fields are stacked vertically in the layout
    // built below.
    DialogBuilder d = new DialogBuilder(this, loginText);
    EditText user = d.newEditText(), pass = d.newEditText();
    user.setHint("User");
    pass.setHint("Password");
    // The variation masks the typed characters.
    pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    LinearLayout ll = new LinearLayout(this);
    ll.setOrientation(LinearLayout.VERTICAL);
    ll.addView(user);
    ll.addView(pass);
    d.setView(ll);
    d.setPositiveButton(okLabel, (dlg, which) -> {
        // The name is trimmed, but the password is taken exactly as typed, so leading or trailing
        // spaces stay part of it.
        String name = user.getText().toString().trim(), typedPassword = pass.getText().toString();
        // The request goes to serverHost on port 9667 and carries the device id, appVersion, user
        // and password.
        AuthRequest request = new AccountAuthRequest(this, this, null, appVersion);
        request.setHost(serverHost);
        request.setPort(9667);
        request.setDevice(deviceId);
        request.setUser(name);
        request.setPassword(typedPassword);
        // LoginTask also gets the raw name, the password and the dialog interface, and runs on its
        // own thread.
        new LoginTask(new LoginOwner(this, request), name, typedPassword, dlg).start();
    });
    d.setNegativeButton(cancelLabel, null);
    d.show();
}

void updateLoginStatus() {
    // Does nothing until the account screen has created loginMessage1. An empty userName shows
    // noAccountText.
    if (loginMessage1 != null) loginMessage1.setText(userName.equals("") ? noAccountText : userName);
}

void updateAccountUi() {
    // Copies the persisted Strava fields into those the screen reads, then refreshes the login
    // line.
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
    // commit writes synchronously and reports the result. apply queues the write and returns at
    // once, so pass true when the values must be stored before going on.
    if (write) e.commit(); else e.apply();
}

// Reads back what saveStravaState wrote, with the other settings.
@Override
void readSettings() {
    // The superclass runs first, so userName is loaded before updateAccountUi reads it through
    // updateLoginStatus.
    super.readSettings();
    SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
    // Keys that were never written fall back to empty strings and 0.
    stravaAccessToken = p.getString("strava_access_token", "");
    stravaRefreshToken = p.getString("strava_refresh_token", "");
    stravaExpiresAt = p.getLong("strava_expires_at", 0);
    stravaUserName = p.getString("strava_user", "");
    updateAccountUi();
}

// state
String stravaUserName;
String stravaRefreshToken;
long stravaExpiresAt;
String stravaAccessToken;
/**
 * Takes webUrl's value when the object is built. A later change to webUrl isn't followed.
 */
String serverUrl = webUrl;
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
String stravaAccountName = "";
StravaClient stravaClient;
String stravaToken = "";
String syncAccount = "";
WorkoutModel updater;

}
