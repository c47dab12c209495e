package com.cyratia.stracks;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {

    private static void pass(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    @Test
    public void scratch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sTracksActivity a = Robolectric.buildActivity(sTracksActivity.class).setup().get();
        for (int i = 0; i < 10; i++) {
            for (int k = 0; k < 10; k++) { pass(1); if (a.viewPager != null) { StringBuilder sb = new StringBuilder(); for (int j = 0; j < a.viewPager.getChildCount(); j++) sb.append(" " + a.viewPager.getChildAt(j).getTag() + "@" + a.viewPager.getChildAt(j).getLeft()); System.out.println("  item=" + a.viewPager.getCurrentItem() + " sx=" + a.viewPager.getScrollX() + " w=" + a.viewPager.getWidth() + sb); } }
            System.out.println("t=" + i + " splash=" + a.splashLayout.getVisibility() + " state=" + a.state + " startupDone=" + a.startupDone + " anim=" + a.animStarted);
        }
        a.viewPager.setCurrentItem(a.viewPager.getCurrentItem() + 1, false); pass(3);
        System.out.println("pager item=" + a.viewPager.getCurrentItem() + " children=" + a.viewPager.getChildCount() + " h=" + a.viewPager.getHeight() + " count=" + a.viewPager.getAdapter().getCount() + " vis=" + a.visiblePageCount() + " cur=" + a.currentPage + " scrollX=" + a.viewPager.getScrollX());
        for (int i = 0; i < a.viewPager.getChildCount(); i++) { View c = a.viewPager.getChildAt(i); System.out.println(" child " + c + " tag=" + c.getTag() + " " + c.getLeft() + "," + c.getWidth() + "x" + c.getHeight() + (c instanceof ViewGroup ? " n=" + ((ViewGroup) c).getChildCount() : "")); }
        View root = a.getWindow().getDecorView();
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(b));
        try (java.io.FileOutputStream o = new java.io.FileOutputStream("/tmp/ms_shot.png")) { b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); }
    }
}
