/*
 * Runs StravaClient under Robolectric against a StravaServer on a temporary folder. start stores
 * the server's address as the app's strava_url preference, which the client builds its URLs from,
 * and constructs an AuthHelper on the application. signIn goes through the authorize step with a
 * plain HTTP request and hands the returned code to the client, and both tests begin from there.
 */
package strava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stravaserver.StravaServer;
import track.TrackFile;

/** Sign-in, token refresh, upload, list and download against the Strava stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StravaClientTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    StravaServer server;
    List<String> tokens = new ArrayList<>();
    /**
     * Each token update adds its access token to tokens. The latch opens on the first update, so
     * signIn waits only for the code exchange, and later refreshes just add to the list.
     */
    CountDownLatch updated = new CountDownLatch(1);
    StravaClient client = new StravaClient() {
        @Override
        public void onTokenUpdate(String access, String refresh, long expiresAt, boolean changed) {
            tokens.add(access);
            updated.countDown();
        }
    };

    @Before
    public void start() throws Exception {
        server = new StravaServer(folder.newFolder(), 0);
        // commit writes the preference at once, before the AuthHelper and the client read it.
        RuntimeEnvironment.getApplication().getSharedPreferences("sTracksPrefsFile", 0).edit()
                .putString("strava_url", "http://127.0.0.1:" + server.port()).commit();
        new AuthHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Signs in as Anna Berg on the page that StravaWebView shows, and trades the code it returns. */
    void signIn() throws Exception {
        String page = StravaClient.authorizeUrl("http://localhost/exchange_token");
        assertTrue(page.startsWith("http://127.0.0.1:" + server.port() + "/oauth/mobile/authorize?"));
        // the athlete presses Authorize on the form
        HttpURLConnection approve = (HttpURLConnection) new URL(page.replace("/oauth/mobile/authorize", "/oauth/approve")
                + "&firstname=Anna&lastname=Berg").openConnection();
        // Redirects aren't followed, so the code can be taken from the Location header of the
        // approval's answer.
        approve.setInstanceFollowRedirects(false);
        client.exchangeCode(Uri.parse(approve.getHeaderField("Location")).getQueryParameter("code"));
        assertTrue(updated.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void signInGivesTokensAndAthleteName() throws Exception {
        signIn();
        // getAthleteName fills the array in place: first name, last name, and a third entry that
        // matches getUser.
        String[] names = { "", "", "" };
        client.getAthleteName(names);
        assertEquals("Anna Berg", names[0] + " " + names[1]);
        assertEquals(names[2], client.getUser());

        // With a token the server doesn't know, the user is cleared and the error starts with 401.
        client.setAccessToken("revoked");
        client.getAthleteName(names);
        assertNull(client.getUser());
        assertTrue(client.getErrorMessage().startsWith("401"));
    }

    @Test
    public void uploadedTrackIsListedAndDownloadsAfterTokenRefresh() throws Exception {
        signIn();
        // An expiry of 0 lies in the past, so upload first refreshes the token, and that refresh
        // is the second entry in tokens.
        client.setExpiresAt(0);
        File gpx = folder.newFile("strava.gpx");
        String points = "";
        // The three points are 0.001 degrees of latitude and one second apart. Two steps of about
        // 111 m give the 0.22 km in the listing, and the hour is left open since it follows the
        // local time zone.
        for (int i = 0; i < 3; i++)
            points += "<trkpt lat=\"48.10" + i + "\" lon=\"11.5\"><ele>" + (500 + i * 10) + "</ele><time>2024-05-01T08:30:0" + i + "Z</time></trkpt>";
        Files.write(gpx.toPath(), ("<gpx><trk><trkseg>" + points + "</trkseg></trk></gpx>").getBytes());
        client.upload("Morning", gpx, "gpx", "ride", "test ride");
        assertEquals(2, tokens.size());
        String upload = client.getResponse();
        assertTrue(upload, upload.contains("\"error\":null,"));
        // The upload id sits between a six-character prefix and the first comma of the response.
        client.poll(upload.substring(6, upload.indexOf(',')));
        assertTrue(client.getResponse().contains("\"status\":\"Your activity is ready.\","));

        ArrayList<String> labels = client.listActivities();
        assertEquals(1, labels.size());
        assertTrue(labels.get(0), labels.get(0).matches("2024-05-01 \\d\\d:30 +0\\.22 km .*Morning id=\\d+"));
        File trk = folder.newFile("2024-05-01-08-30.trk");
        client.download(labels.get(0).substring(labels.get(0).indexOf("id=") + 3), trk);
        assertEquals("", client.getError());
        assertEquals(3, new TrackFile(trk).countPoints());
    }
}
