package resmaincheck;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import com.cyratia.stracks.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ResMainScratchTest {
    @Test
    public void inflates() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        a.setTheme(android.R.style.Theme_Holo_NoActionBar);
        ContextThemeWrapper dlg = new ContextThemeWrapper(a, 2131558411);
        int[] layouts = { R.layout.main, R.layout.map_view_big, R.layout.centercurve_view, R.layout.linechart1_view,
            R.layout.progress, R.layout.resume_track, R.layout.waypoint, R.layout.recording, R.layout.soundsettings,
            R.layout.profile, R.layout.track_finished_dialog, R.layout.ant_status_view, R.layout.accounts_view,
            R.layout.config_entry_view };
        for (int id : layouts) {
            View v = LayoutInflater.from(dlg).inflate(id, null);
            assertNotNull(v);
        }
        a.setContentView(R.layout.main);
        assertTrue(a.findViewById(R.id.myviewpager) instanceof com.cyratia.widgets.MyViewPager);
        int[] bitmaps = { R.drawable.ic_sun, R.drawable.go_to, R.drawable.next, R.drawable.auto_center, R.drawable.home,
            R.drawable.pager_lock, R.drawable.ab_app_compass, R.drawable.compass_gold, R.drawable.rotation_lock_locked_grey,
            R.drawable.vetticurve, R.drawable.img_trackp };
        for (int id : bitmaps) assertNotNull(BitmapFactory.decodeResource(a.getResources(), id));
        int[] drawables = { R.drawable.compass, R.drawable.splash_icon, R.drawable.waypoint, R.drawable.icon, R.drawable.ic_menu_more,
            R.drawable.button_help, R.drawable.button_ok, R.drawable.stracks_universal, R.drawable.list, R.drawable.clock,
            R.drawable.chart_line, R.drawable.location, R.drawable.accounts, R.drawable.config, R.drawable.info,
            R.drawable.pager_lock_grey, R.color.dialog_header, R.color.progress_text_color };
        for (int id : drawables) assertNotNull(a.getDrawable(id));
        PopupMenu p = new PopupMenu(a, a.findViewById(R.id.header_menu_button));
        p.inflate(R.menu.main_menu);
        assertEquals(12, p.getMenu().size());
        assertEquals(1, p.getMenu().getItem(0).getOrder());
        assertEquals("sTracks", a.getString(R.string.sTracks));
        shot(a, "splash");
        a.findViewById(R.id.splash_layout).setVisibility(View.GONE);
        android.view.ViewGroup pager = (android.view.ViewGroup)a.findViewById(R.id.myviewpager);
        android.view.ViewGroup parent = (android.view.ViewGroup)pager.getParent();
        int[] pages = { R.layout.map_view_big, R.layout.linechart1_view, R.layout.centercurve_view, R.layout.track_finished_dialog, R.layout.ant_status_view };
        String[] names = { "map", "chart", "sats", "finish", "ant" };
        for (int i = 0; i < pages.length; i++) {
            View page = LayoutInflater.from(i >= 3 ? dlg : a).inflate(pages[i], null);
            android.widget.LinearLayout mf = page.findViewById(R.id.mapfields);
            if (mf != null) mf.addView(LayoutInflater.from(a).inflate(R.layout.map_4cols, null));
            if (mf != null) for (android.view.ViewGroup g = (android.view.ViewGroup)mf.getChildAt(0), r = null; g != null; g = null)
                for (int k = 0; k < g.getChildCount(); k++) { android.view.ViewGroup row = (android.view.ViewGroup)g.getChildAt(k);
                    for (int c = 0; c < row.getChildCount(); c++) { row.getChildAt(c).getLayoutParams().height = 100; row.getChildAt(c).setBackgroundColor(0xff305080); } }
            if (i >= 3) page.setBackgroundColor(0xff303030);
            parent.removeViewAt(1);
            parent.addView(page, 1, new android.widget.LinearLayout.LayoutParams(-1, 0, 1f));
            shot(a, names[i]);
        }
    }

    static void shot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(720, 1280, android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(b));
        try (java.io.FileOutputStream o = new java.io.FileOutputStream("/tmp/resmain/" + name + ".png")) { b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); }
    }
}
