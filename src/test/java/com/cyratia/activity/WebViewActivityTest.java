/*
 * Robolectric test of WebViewActivity started with a URL and a bookmark string. It checks which
 * URL the WebView loaded last after the navigation buttons, a bookmark pick and the options menu,
 * and the zoom percent the activity sets. loaded idles the main looper before it reads the
 * shadow's last URL, so loads posted by handlers are counted.
 */
package com.cyratia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cyratia.stracks.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Depth-first search that returns the first ListView in the tree, or null when there is none.
     */
    static ListView list(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static String loaded(WebViewActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a.webView).getLastLoadedUrl();
    }

    /**
     * Only ACTION_DOWN is sent, so the navigation buttons must act on touch-down.
     */
    static void touch(WebViewActivity a, int id) {
        a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /** 1233 px wide, less 45 dp, is 1098 px for the page: 569 page pixels fill it at 193 %. */
    @Test
    @Config(qualifiers = "w411dp-h731dp-xxhdpi")
    public void loadsIntentUrlAndWorksButtonsAndMenu() throws Exception {
        String help = "file:///android_asset/help/track_list.html";
        // Entries are separated by ';' and each holds a name then "url=", so list item 1 is the
        // stats page.
        Intent intent = new Intent().putExtra("url", help)
            .putExtra("bookmarks", "Home url=http://127.0.0.1/;Stats url=http://127.0.0.1/biking/stats");
        WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        touch(a, R.id.navigation_reload);      // nothing has loaded yet
        // Reload before any load must not break the page; after a 1.3 s real wait the intent's URL
        // is the loaded one, at 100 % zoom.
        Thread.sleep(1300);
        assertEquals(help, loaded(a));
        assertEquals(100, a.zoomPercent);

        // a bookmark on a biking page is zoomed to the screen width
        touch(a, R.id.navigation_bookmarks);
        list(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, 1, 1);
        assertEquals("http://127.0.0.1/biking/stats", loaded(a));
        // The screen qualifier on this test fixes the width behind the 193 % result.
        assertEquals(193, a.zoomPercent);

        // The home button goes back to the intent's URL, not to the bookmark.
        touch(a, R.id.navigation_home);
        assertEquals(help, loaded(a));

        shadowOf(a).clickMenuItem(R.id.web_view_home);
        assertEquals("http://www.google.de", loaded(a));
        shadowOf(a).clickMenuItem(R.id.web_view_exit);
        assertTrue(a.isFinishing());
    }
}
