/*
 * Tests CrashReportActivity, started with the extras of a crash hand-off. It checks how the log is
 * coloured and where the report is sent. The first test registers one send target, presses the
 * second button, and expects a direct ACTION_SEND_MULTIPLE with the crash file attached as a
 * content URI, after which the activity finishes. The second test gives no crash file. With
 * activity checking on and no target, the picker's OK only shows a toast; with two targets
 * registered, the send goes to the one labelled Drive.
 */
package com.cyratia.share.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CrashReportActivityTest {

    static int colorOf(Spanned text, String line) {
        // Uses only the first occurrence of the line and the spans covering its first character.
        int at = text.toString().indexOf(line);
        ForegroundColorSpan[] spans = text.getSpans(at, at + 1, ForegroundColorSpan.class);
        // Returns 0 when no ForegroundColorSpan covers that character, which is how an uncoloured
        // line shows up.
        return spans.length == 0 ? 0 : spans[0].getForegroundColor();
    }

    @Test
    public void showsColouredLogAndSubmitsToMailApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File crash = new File(app.getFilesDir(), "crash_report.txt");
        // An empty file is enough: CrashPath must name an existing file for it to be attached.
        crash.createNewFile();
        ResolveInfo mail = new ResolveInfo();
        mail.nonLocalizedLabel = "Mail";
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "org.example.mail.Compose";
        // The only resolver registered for this action and type, labelled Mail.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain"), mail);

        Intent intent = new Intent(app, CrashReportActivity.class)
            .putExtra("CrashAppName", "sTracks")
            .putExtra("CrashText", "java.lang.NullPointerException\n at com.cyratia.stracks.X.run\n at android.os.Looper.loop")
            .putExtra("CrashPath", crash.getPath());
        CrashReportActivity a = Robolectric.buildActivity(CrashReportActivity.class, intent).setup().get();

        Spanned log = (Spanned) a.logView.getText();
        // The exception line is red, the app's own stack frames are yellow, and framework frames
        // have no colour.
        assertEquals(0xffff0000, colorOf(log, "java.lang.NullPointerException"));
        assertEquals(0xffffff00, colorOf(log, "at com.cyratia"));
        assertEquals(0, colorOf(log, "at android.os"));

        a.buttonLayout.getChildAt(1).performClick();
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("org.example.mail.Compose", sent.getComponent().getClassName());
        // The mail text begins with the CrashAppName extra followed by a dash.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("sTracks-"));
        ArrayList<Uri> files = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        // The crash file is shared through a content URI, not a file path.
        assertEquals("content", files.get(0).getScheme());
        assertTrue(a.isFinishing());
    }

    static ResolveInfo resolves(String label) {
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example." + label;
        info.activityInfo.name = "org.example." + label + ".Send";
        return info;
    }

    @Test
    public void pickerWithoutMailAppSendsToCheckedDriveAppOrSaysNoApp() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, CrashReportActivity.class).putExtra("CrashText", "x");
        // With activity checking on, starting an activity that nothing resolves throws, so the
        // activity's fallback toast is reached.
        shadowOf(app).checkActivities(true);
        CrashReportActivity a = Robolectric.buildActivity(CrashReportActivity.class, intent).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No app to send the report", ShadowToast.getTextOfLatestToast());
        // Turned off again so the second activity's send can start once targets exist.
        shadowOf(app).checkActivities(false);

        // Notes is registered before Drive, yet the started component is Drive's, so the choice is
        // not simply the first entry in the list.
        for (String label : new String[] { "Notes", "Drive" })
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain"), resolves(label));
        a = Robolectric.buildActivity(CrashReportActivity.class, intent).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("org.example.Drive.Send", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
