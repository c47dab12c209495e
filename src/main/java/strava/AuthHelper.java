package strava;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the Strava settings from the app's preferences (strava_url, strava_client_id,
 * strava_client_secret) and hands them to StravaClient, so runs and tests can point the client at
 * another server.
 */
public class AuthHelper {

    public AuthHelper(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("sTracksPrefsFile", 0);
        StravaClient.baseUrl = prefs.getString("strava_url", "https://www.strava.com");
        StravaClient.clientId = prefs.getString("strava_client_id", "");
        StravaClient.clientSecret = prefs.getString("strava_client_secret", "");
    }
}
