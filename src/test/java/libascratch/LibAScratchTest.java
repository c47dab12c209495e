package libascratch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LibAScratchTest {
    @Test
    public void all() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        dialogs.DialogBuilder.defaultStyle = 2;
        dialogs.DialogBuilder.setDefaultIcon(android.R.drawable.ic_dialog_info);
        dialogs.DialogBuilder b = new dialogs.DialogBuilder(a, "Title");
        b.setAutoDismiss(false);
        b.setMessage("msg");
        final int[] clicked = {0};
        b.setPositiveButton("OK", (d, w) -> clicked[0]++);
        b.setHelpButton(android.R.drawable.ic_menu_help, (d, w) -> clicked[0] += 10);
        TextView tv = b.newTextView(); tv.setText("hello");
        b.setView(tv);
        b.showWithKeyboard();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, clicked[0]);
        assertTrue(d.isShowing());
        b.dismiss();
        assertFalse(b.isShowing());

        dialogs.DialogBuilder l = new dialogs.DialogBuilder(a, "List");
        final int[] which = {-5};
        l.setItems(new String[]{"a", "b"}, (dd, w) -> which[0] = w);
        l.show();
        l.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, which[0]);
        assertFalse(l.isShowing());

        dialogs.BusyDialog p = new dialogs.BusyDialog(a);
        p.setProgressStyle(1);
        p.setTitle("Up");
        p.setIcon(a.getDrawable(android.R.drawable.ic_dialog_info));
        p.setMax(10);
        p.setProgressText("%d / %d kb");
        p.show();
        p.setProgress(3);
        p.setMessage("later");
        assertTrue(p.isShowing());
        assertEquals("3 / 10 kb", p.count().getText().toString());

        dialogs.ProgressWindow w = new dialogs.ProgressWindow(a);
        w.setPreview(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        w.show(); w.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(w.isShowing());

        View anchor = new View(a);
        a.setContentView(anchor);
        final int[] sel = {-1};
        dialogs.ItemPickerBase pick = new dialogs.ItemPickerBase(a) { public void onItemSelected(int id) { sel[0] = id; } };
        pick.setAnchor(anchor); pick.addItem("x", 0, 7); pick.addItem("y", 0, 0xff00ff00, 9);
        pick.show(1, -10);
        assertEquals("y", pick.itemLabel(9));

        new dialog.ColoredMessageBuilder(a, "hi", android.R.drawable.ic_dialog_info).show();
        assertNotNull(ShadowToast.getLatestToast());

        Bitmap bm = util.HtmlUtil.tintedBitmap(a, android.R.drawable.ic_dialog_info, 0xff00a000);
        assertTrue(bm.getWidth() > 0);
        assertEquals("°", util.HtmlUtil.fromHtml("&deg;").toString());
        util.HtmlUtil.getVersionCode(a);

        final boolean[] ran = {false, false};
        tasks.BackgroundTask t = new tasks.BackgroundTask() { public void work() { ran[0] = Thread.currentThread() == this; } };
        t.execute(); t.join();
        tasks.BackgroundTask t2 = new tasks.BackgroundTask() { public void execute() { ran[1] = Thread.currentThread() == this; } };
        t2.start(); t2.join();
        assertTrue(ran[0]); assertTrue(ran[1]);
    }
}
