/*
 * Shows a crash report passed in through intent extras and lets the user send it, with up to three
 * attached files, through another app. onCreate builds a screen with a title, a scrollable colored
 * log and a Cancel/Submit row. It then builds one ACTION_SEND_MULTIPLE intent that both send paths
 * share, and opens a dialog listing installed apps whose label contains "mail" or "drive". Each
 * Submit, the dialog's or the screen's, may set a target component on that shared intent before
 * calling sendReport.
 */
package com.cyratia.share.activity;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dialogs.DialogBuilder;
import util.HtmlUtil;

public class CrashReportActivity extends FragmentActivity
{
    LinearLayout rootLayout;
    TextView titleView;
    TextView logView;
    ScrollView scrollView;
    LinearLayout buttonLayout;
    /**
     * Activity of the last listed app whose label contains "mail". It stays null when there is
     * none, and the screen's Submit then leaves the intent without a component.
     */
    ComponentName targetComponent;
    Intent sendIntent;
    DialogBuilder dialog;
    /**
     * Content URIs of the crash file and the two log files, leaving out any whose path extra was
     * absent.
     */
    ArrayList<Uri> attachments;

    // ************
    // toFileUri ()
    // ************

    Uri toFileUri (String path)
    {
        // A missing path extra gives null, which onCreate uses to leave that attachment out.
        // Otherwise the file becomes a content URI under a FileProvider authority equal to the
        // package name, so the manifest must declare that authority; getUriForFile throws for a
        // file outside the provider's configured paths.
        if (path == null)
        {
            return null;
        }

        File file = new File (path);
        return FileProvider.getUriForFile (this, getPackageName (), file);
    }

    // **************
    // onCreate ()
    // **************

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        // The style is a static field, so it holds for every DialogBuilder created afterwards,
        // including the chooser dialog below.
        DialogBuilder.defaultStyle = 2;
        Log.v ("sTracksLog", "CrashReportDialog: onCreate");

        rootLayout = new LinearLayout (this);
        rootLayout.setOrientation (LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor (Color.BLACK);
        rootLayout.setPadding (10, 10, 10, 10);

        // title

        titleView = new TextView (this);
        titleView.setTextSize (19);
        titleView.setTextColor (Color.WHITE);
        titleView.setBackgroundColor (0xff777777);
        titleView.setPadding (10, 10, 10, 10);
        rootLayout.addView (titleView);

        // log

        scrollView = new ScrollView (this);
        logView = new TextView (this);
        logView.setTextSize (16);
        logView.setTextColor (Color.WHITE);
        logView.setTypeface (Typeface.MONOSPACE);
        scrollView.addView (logView);
        // After addView the scroll view has LinearLayout.LayoutParams, which the casts below rely
        // on; weight 1 lets it take all height left between the title and the button row.
        rootLayout.addView (scrollView);
        ((LinearLayout.LayoutParams) scrollView.getLayoutParams ()).weight = 1;
        ((LinearLayout.LayoutParams) scrollView.getLayoutParams ()).topMargin = 10;
        ((LinearLayout.LayoutParams) scrollView.getLayoutParams ()).bottomMargin = 15;

        // buttons

        buttonLayout = new LinearLayout (this);
        Button cancelButton = new Button (this);
        cancelButton.setText ("Cancel");
        cancelButton.setTextSize (18);
        cancelButton.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                finish ();
            }
        });
        buttonLayout.addView (cancelButton);
        ((LinearLayout.LayoutParams) cancelButton.getLayoutParams ()).weight = 1;

        Button submitButton = new Button (this);
        submitButton.setText ("Submit");
        submitButton.setTextSize (18);
        submitButton.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                // When no "mail" app was found, the intent goes out without a component and the
                // system resolves it; when no app takes it, a message says so.
                if (targetComponent != null)
                {
                    sendIntent.setComponent (targetComponent);
                }
                sendReport ();
                finish ();
            }
        });
        buttonLayout.addView (submitButton);
        ((LinearLayout.LayoutParams) submitButton.getLayoutParams ()).weight = 1;
        rootLayout.addView (buttonLayout);

        setContentView (rootLayout);

        // *********************
        // prepare email intent
        // *********************

        // get version

        int versionCode = HtmlUtil.getVersionCode (this);
        // The version code is shown as thousandths with three decimals: code 1234 gives "1.234"
        // and 56 gives "0.056". Locale.US keeps a dot as the decimal separator on every device.
        String versionName = String.format (Locale.US, "%.3f", 0.001f * versionCode);
        String packageName = getPackageName ();

        // get app name and crash report

        Intent intent = getIntent ();
        String appName = intent.getStringExtra ("CrashAppName");
        // CrashText must be present, since the split below dereferences it.
        String html_text = intent.getStringExtra ("CrashText");

        // prepare report for mail

        String body = appName + "-" + versionName + "\n" + packageName;
        body = body + "\n\n";

        // loop through log and build HTML-formatted text

        String[] array = html_text.split ("\n");
        html_text = "";
        for (int i = 0; i < array.length; i++)
        {
            String line = array[i].trim ();
            // The mail body gets the plain trimmed lines, each followed by a blank line. Only the
            // on-screen text is HTML-escaped and gets font markup.
            body = body + line + "\n\n";
            // Escaping comes before the font tags are added, so a "<" inside a stack line stays
            // text instead of being read as markup.
            line = TextUtils.htmlEncode (line);

            // "Exception" takes priority: a line that also contains the app's package prefix is
            // still red. Lines with only the prefix are yellow, and all others keep the view's
            // white.
            if (line.indexOf ("Exception") != -1)
            {
                line = "<font color='red'>" + line + "</font>";
            }
            else if (line.indexOf ("com.cyratia") != -1)
            {
                line = "<font color='yellow'>" + line + "</font>";
            }
            html_text = html_text + line + "<br><br>";
        }

        // prepare files

        String crash_file = intent.getStringExtra ("CrashPath");
        String log1_file = intent.getStringExtra ("Log1Path");
        String log2_file = intent.getStringExtra ("Log2Path");
        Log.v ("sTracksLog", "crash_file: " + crash_file);
        Log.v ("sTracksLog", "log1_file: " + log1_file);
        Log.v ("sTracksLog", "log2_file: " + log2_file);
        Uri crashURI = toFileUri (crash_file);
        Uri log1URI = toFileUri (log1_file);
        Uri log2URI = toFileUri (log2_file);

        // set text of view

        titleView.setText (appName + "-" + versionName + "\n" + packageName);
        logView.setText (HtmlUtil.fromHtml (html_text));

        // prepare attachments

        attachments = new ArrayList<Uri>();
        // Attachments keep the order crash file, first log, second log, with null URIs dropped;
        // the list may end up empty.
        if (crashURI != null)
        {
            attachments.add (crashURI);
        }
        if (log1URI != null)
        {
            attachments.add (log1URI);
        }
        if (log2URI != null)
        {
            attachments.add (log2URI);
        }

        String subject = "Crash Report  sTracks " + versionName;

        // ACTION_SEND_MULTIPLE takes EXTRA_STREAM as a list, so the receiving app gets every
        // attachment in one intent; text/plain is the declared type for body and files alike.
        sendIntent = new Intent (Intent.ACTION_SEND_MULTIPLE);
        sendIntent.setType ("text/plain");
        sendIntent.putExtra (Intent.EXTRA_TEXT, body);
        sendIntent.putExtra (Intent.EXTRA_SUBJECT, subject);
        sendIntent.putParcelableArrayListExtra (Intent.EXTRA_STREAM, attachments);
        String[] receivers = new String[1];
        receivers[0] = "reports@mail.example";
        sendIntent.putExtra (Intent.EXTRA_EMAIL, receivers);
        // The grant flags let the receiving app open the FileProvider URIs; NEW_TASK starts it
        // outside this activity's task.
        sendIntent.addFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // ************************
        // find candidate apps
        // ************************

        PackageManager packageManager = getPackageManager ();
        final List<ResolveInfo> resolved = packageManager.queryIntentActivities (sendIntent, 0);
        int n_cand = resolved.size ();

        // ********************
        // build selector list
        // ********************

        dialog = new DialogBuilder (this, "sTracks: Internal Error");

        dialog.setMessage ("Please submit a crash report to reports@mail.example.");

        // add radio buttons

        int selected_id = 0;
        final RadioGroup radioGroup = new RadioGroup (this);
        // Only apps whose label contains "mail" or "drive", in any letter case, get a radio
        // button. Ids are 1000 plus the index into resolved, so the dialog's Submit can map a
        // checked id back to its ResolveInfo. Index 0 gets 1000, which keeps a selected_id of 0
        // meaning that no mail app was found.
        for (int i = 0; i < n_cand; i++)
        {
            ResolveInfo info = resolved.get (i);

            String app_name = info.loadLabel (packageManager).toString ();
            String activity_name = info.activityInfo.name;
            String package_name = info.activityInfo.packageName;

            if ((app_name.toLowerCase().contains ("mail")) || (app_name.toLowerCase().contains ("drive")))
            {
                RadioButton button = dialog.newRadioButton ();
                button.setText ("  " + app_name);
                button.setId (1000 + i);
                radioGroup.addView (button);

                if (app_name.toLowerCase ().contains ("mail"))
                {
                    // With several mail apps each overwrites the previous one, so the last one in
                    // resolved order becomes both targetComponent and the checked button.
                    targetComponent = new ComponentName (package_name, activity_name);
                    selected_id = 1000 + i;
                }
            }
        }

        if (selected_id != 0)
        {
            radioGroup.check (selected_id);
        }
        else if (radioGroup.getChildCount () > 0)
        {
            // With no mail app, the first button is checked, a drive app's.
            radioGroup.check (radioGroup.getChildAt (0).getId ());
        }

        // radio buttons in padded layout

        LinearLayout radioLayout = new LinearLayout (this);
        radioLayout.setOrientation (LinearLayout.VERTICAL);
        radioLayout.setPadding (0, 10, 0, 20);
        radioLayout.addView (radioGroup);
        dialog.setView (radioLayout);

        dialog.setPositiveButton ("Submit", new DialogInterface.OnClickListener ()
        {
            @Override
            public void onClick (DialogInterface dialog, int id)
            {
                // The checked id minus 1000 is the index into resolved: id 1003 gives
                // resolved.get(3). With no button, the intent goes out as from the activity's
                // own Submit.
                int item = radioGroup.getCheckedRadioButtonId () - 1000;
                // With nothing checked, getCheckedRadioButtonId returns -1, so item is -1001 and
                // the intent's component is left as it was.
                if (item >= 0)
                {
                    ActivityInfo info = resolved.get (item).activityInfo;
                    String activity_name = info.name;
                    String package_name = info.packageName;
                    // The checked app's activity becomes the explicit target, so no system chooser
                    // appears.
                    sendIntent.setComponent (new ComponentName (package_name, activity_name));
                }
                sendReport ();
            }
        });

        dialog.setNegativeButton ("Cancel", new DialogInterface.OnClickListener ()
        {
            @Override
            public void onClick (DialogInterface dialog, int id)
            {
                // Dismissing the dialog leaves the activity open, with its own Cancel and Submit
                // row for a later decision.
                buttonLayout.setVisibility (View.VISIBLE);
            }
        });

        dialog.show ();
    }

    // Sends the report; when no app takes it, a message says so.
    void sendReport ()
    {
        try
        {
            startActivity (sendIntent);
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText (this, "No app to send the report", Toast.LENGTH_LONG).show ();
        }
    }
}
