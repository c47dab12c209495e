/*
 * Checks the Strava sign-in activity's redirect handling under Robolectric. The test drives the
 * WebView client's URL override with two redirects to REDIRECT_URI. A redirect carrying a code
 * finishes with RESULT_OK and the code in extra_access_code. A redirect carrying an error finishes
 * with RESULT_CANCELED.
 */
package com.cyratia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The sign-in page returns Strava's code as extra_access_code (request 9007), and nothing on a refusal. */
@RunWith(RobolectricTestRunner.class)
public class StravaWebViewTest {

    /**
     * Asserts that the activity has already loaded the authorize page before any redirect is
     * simulated. Returns the shadow so the test can reach its WebViewClient.
     */
    ShadowWebView open(StravaWebView page) {
        ShadowWebView web = shadowOf(page.webView);
        assertTrue(web.getLastLoadedUrl().contains("/oauth/mobile/authorize?"));
        return web;
    }

    @Test
    public void redirectReturnsCodeOrNothing() {
        StravaWebView page = Robolectric.buildActivity(StravaWebView.class).setup().get();
        // Calls the client directly instead of loading the URL, so no network is needed. The code
        // is read from the query's code parameter even when state is empty.
        open(page).getWebViewClient().shouldOverrideUrlLoading(page.webView, StravaWebView.REDIRECT_URI + "?state=&code=abc123&scope=read");
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("abc123", shadowOf(page).getResultIntent().getStringExtra("extra_access_code"));

        StravaWebView refused = Robolectric.buildActivity(StravaWebView.class).setup().get();
        // A redirect with only an error parameter must still finish the activity, but as
        // cancelled.
        open(refused).getWebViewClient().shouldOverrideUrlLoading(refused.webView, StravaWebView.REDIRECT_URI + "?error=access_denied");
        assertTrue(refused.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
    }
}
