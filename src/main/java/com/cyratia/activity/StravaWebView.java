package com.cyratia.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import strava.AuthHelper;
import strava.StravaClient;

/**
 * Strava's sign-in page. When Strava sends the browser back to the redirect address, the code it
 * carries is returned as extra_access_code; a refusal or the back key returns no code.
 */
public class StravaWebView extends Activity {
    public static final String REDIRECT_URI = "http://localhost/exchange_token";

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AuthHelper(this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(REDIRECT_URI))
                    return false;
                String code = Uri.parse(url).getQueryParameter("code");
                if (code != null)
                    setResult(RESULT_OK, new Intent().putExtra("extra_access_code", code));
                finish();
                return true;
            }
        });
        setContentView(webView);
        webView.loadUrl(StravaClient.authorizeUrl(REDIRECT_URI));
    }
}
