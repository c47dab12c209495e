/*
 * Shows web pages full screen in a WebView, with a row of touch buttons and a menu for home,
 * bookmarks, back, reload, zoom and exit. onCreate reads the start URL and a bookmark string from
 * the intent, wires up the buttons, and loads the start page from a thread after one second. Every
 * load goes through loadPage, which picks an initial zoom, posts the load to the WebView and posts
 * a message through handler. Button flashes and immersive-mode resets return through UiUpdateTask.
 */
package com.cyratia.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.cyratia.stracks.R;

import dialogs.DialogBuilder;

public class WebViewActivity extends Activity {

	/**
	 * Created in onCreate on the main thread, so tasks posted to it from ButtonFlashThread and
	 * loadPage run on the UI thread.
	 */
	Handler handler;
    /**
     * The initial homeUrl is replaced in onCreate by the intent's url extra, which can be null.
     */
    String homeUrl = "http://www.google.de",
        bookmarkTitles[],
        bookmarkUrls[];
    /**
     * maxWidth is the screen width in pixels minus a 45 dp margin. bookmarkCount is how many slots
     * of the bookmark arrays hold parsed entries.
     */
    int
        zoomPercent = 100,
        maxWidth,
        bookmarkCount;
    WebView webView;
    Display display;
    View decorView;
    /**
     * Filled in onCreate in this order: home, bookmarks, back, reload, zoom in, zoom out.
     */
    ImageView
        navButtons[] = new ImageView[6];
    
    public static final int NO_OFFSET = 0;
    
    @Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	/**
	 * Lists only the first bookmarkCount titles, because the arrays are sized for every entry,
	 * including skipped ones. Choosing an item loads the URL at the same index.
	 */
	public void showBookmarks() {
        String
            bookmarkLabels[] = new String[bookmarkCount];
        
        for (int i = 0; i < bookmarkCount; i++)
            bookmarkLabels[i] = bookmarkTitles[i];
        
        DialogBuilder dialog = new DialogBuilder(WebViewActivity.this, "Bookmarks");
        dialog.setItems(bookmarkLabels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String url = bookmarkUrls[which];
                loadPage(url);
            }
        });
        
        // Cancelling instead of choosing reapplies full-screen mode through UiUpdateTask mode 8.
        dialog.setOnCancelListener(new BookmarksCancelListener());

        dialog.show();
    }

	class BookmarksCancelListener implements DialogInterface.OnCancelListener {

		final WebViewActivity outer = WebViewActivity.this;

		@Override
		public void onCancel(DialogInterface dialog) {
			// The immersive flags exist only from API 19, so older devices skip this step.
			if (Build.VERSION.SDK_INT >= 19)
				runOnUiThread(new UiUpdateTask(this));
		}
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.web_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.web_view_home:
                // The menu's home item loads this fixed address, while the home button loads
                // homeUrl from the intent.
                loadPage("http://www.google.de");
                break;
            case R.id.web_view_reload:
                // Reload first drops the WebView databases, history and cache so the current page
                // is fetched fresh. A null current URL is then ignored by loadPage.
                getApplicationContext().deleteDatabase("webview.db");
                getApplicationContext().deleteDatabase("webviewCache.db");
                webView.clearHistory();
                webView.clearCache(true);
                loadPage(webView.getUrl());
                break;
            case R.id.web_view_exit:
                finish();
                break;

            case R.id.web_view_bookmarks:
            	showBookmarks();
            	break;
        }
        return true;
    }
    
	void loadPage(final String url) {

		// Reload before the first page has loaded has no URL, and nothing to load.
		if (url == null)
			return;

		zoomPercent = 100;

		// Pages whose URL contains "biking" get a zoom that fits 569 px of page into maxWidth,
		// rounded. For example, maxWidth 1035 gives 103500 / 569 = 181.9, plus 0.5 is 182.4,
		// truncated to 182 percent.
		if (url.indexOf("biking") != -1)
			zoomPercent = (int)(maxWidth * 100 / 569.0f + 0.5);

		// loadPage is also called from the start-up thread, so the WebView calls are posted to the
		// view's thread rather than made directly.
		webView.post(new Runnable() {
			@Override
			public void run() {
				webView.setInitialScale(zoomPercent);
				webView.loadUrl(url);
			}
		});

        // Posts a ShowMessageTask carrying the URL being loaded.
        handler.post(new ShowMessageTask(WebViewActivity.this, WebViewActivity.this, url));
    }

	int dialogStyle = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_web_view);
		
		// This is a static field, so the style applies to every DialogBuilder created after this
		// point.
		DialogBuilder.defaultStyle = dialogStyle;
		decorView = getWindow().getDecorView();
		
        if (Build.VERSION.SDK_INT >= 19)
        	decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
        						            View.SYSTEM_UI_FLAG_FULLSCREEN |
        						            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        
        // Converts 45 dp to pixels for this screen's density.
        int
            margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics());
        
        Point size = new Point();
        display.getSize(size);
        maxWidth = size.x - margin;

        Intent intent = getIntent();
        // With no url extra this is null, and the delayed start-up load then does nothing.
        homeUrl = intent.getStringExtra("url");
        String
            dataString = intent.hasExtra("bookmarks") ? intent.getStringExtra("bookmarks") : "";

        String
            bookmarks[] = dataString.split(";"),
            entry;
        int
            bookmarkLength = bookmarks.length,
            pos;
        
        bookmarkTitles = new String[bookmarkLength];
        bookmarkUrls = new String[bookmarkLength];
        bookmarkCount = 0;
        
        for (int i = 0; i < bookmarkLength; i++) {
            entry = bookmarks[i];
            pos = entry.indexOf("url=");
            
            if (pos != -1) {
                bookmarkTitles[bookmarkCount] = entry.substring(0, pos).trim();
                bookmarkUrls[bookmarkCount] = entry.substring(pos + "url=".length()).trim();
                bookmarkCount++;
            }
        }

        handler = new Handler();
        navButtons[0] = findViewById(R.id.navigation_home);
        navButtons[1] = findViewById(R.id.navigation_bookmarks);
        navButtons[2] = findViewById(R.id.navigation_back);
        navButtons[3] = findViewById(R.id.navigation_reload);
        navButtons[4] = findViewById(R.id.navigation_zoom_in);
        navButtons[5] = findViewById(R.id.navigation_zoom_out);
        
        
        // One listener serves all six buttons and tells them apart by view id.
        View.OnTouchListener listener = new NavTouchListener();
        
        for (int i = 0; i < navButtons.length; i++)
        	navButtons[i].setOnTouchListener(listener);

        findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);

		webView = findViewById(R.id.web_view);
		// This client's shouldOverrideUrlLoading keeps followed links inside this WebView.
		webView.setWebViewClient(new PageLoadWebViewClient());

		WebSettings
			settings = webView.getSettings();

		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        
        // Downloads are not handled here; the URL is handed to whatever app can view it.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

//      load the start page after a short delay
        Thread thread = new Thread() {
        	@Override
			public void run() {

        		// An interrupt during the one-second sleep only makes the start page load sooner.
        		try {
		            Thread.sleep(1000);
		        }
		        catch (Exception e) {
		        }

		    	loadPage(homeUrl);
        	}
        };
        thread.start();
	}

	/**
	 * Gives a WebViewUiTask the activity whose UI thread it posts to.
	 */
	public class WebViewActivityHost {

		public final Activity owner = WebViewActivity.this;
	}

	/**
	 * Acts on ACTION_DOWN only: it tints the button, starts a ButtonFlashThread that resets the
	 * tint after 750 ms, then runs the button's action. Returning true consumes every event, so
	 * the buttons receive no click callbacks.
	 */
	class NavTouchListener implements View.OnTouchListener {

		final WebViewActivity outer = WebViewActivity.this;

		@Override
		public boolean onTouch(View view, MotionEvent event) {

			ImageView
				button = (ImageView) view;
			int
				color = Color.rgb(32, 32, 128);
            
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				
				button.setBackgroundColor(color);
				new ButtonFlashThread(this, button).start();
				
				switch (button.getId()) {

		            case R.id.navigation_home:
		            	loadPage(homeUrl);
		                break;

		            case R.id.navigation_bookmarks :
		                showBookmarks();
		                break;

		            case R.id.navigation_back :
		                // Back with no history left closes the activity.
		                if (webView.canGoBack())
		                	webView.goBack();
		                else
		                    finish();
		                break;

		            case R.id.navigation_reload :
			        	loadPage(webView.getUrl());
		                break;

		            case R.id.navigation_zoom_in :
		            	webView.zoomIn();
		                break;
		                
		            case R.id.navigation_zoom_out :
		            	webView.zoomOut();
		                break;
				}
			}
			return true;
		}
	}
	
	/**
	 * Keeps navigation inside this view and re-enters full-screen mode after each page loads.
	 */
	class PageLoadWebViewClient extends WebViewClient {

		final WebViewActivity outer = WebViewActivity.this;
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// runOnUiThread runs the task at once when the caller is already on the UI thread.
			if (Build.VERSION.SDK_INT >= 19)
				runOnUiThread(new UiUpdateTask(this));
		}
		
        /**
         * Load errors are shown as a message built from the error description.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            handler.post(new ShowMessageTask(WebViewActivity.this, WebViewActivity.this, "Error: " + description));
        }
        
        /**
         * Loading the URL here and returning true keeps the system from opening it in another app.
         */
        @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	view.loadUrl(url);
            return true;
		}
	}
}
