/*
 * onResume reads the file once and, with an interval set, run reposts itself on the handler so the
 * text refreshes on a loop. onPause removes the pending callback, so the loop runs only while the
 * screen is in front and restarts on the next resume.
 */
package com.cyratia.share.activity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Shows the text of the file named by the extra file_name. With update_interval (seconds) above
 * 0 the file is read again at that interval while the screen is in front.
 */
public class FileViewerActivity extends FragmentActivity implements Runnable
{
    File file;
    int updateInterval;
    TextView textView;
    Handler handler;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        file = new File (getIntent ().getStringExtra ("file_name"));
        updateInterval = getIntent ().getIntExtra ("update_interval", 0);
        // The no-argument Handler binds to the looper of the thread calling onCreate, the main
        // thread, so each repeated read also updates the view there.
        handler = new Handler ();
        setTitle (file.getName ());

        textView = new TextView (this);
        textView.setTextSize (14);
        textView.setTextColor (Color.WHITE);
        textView.setBackgroundColor (Color.BLACK);
        textView.setTypeface (Typeface.MONOSPACE);
        textView.setPadding (10, 10, 10, 10);
        ScrollView scrollView = new ScrollView (this);
        scrollView.addView (textView);
        setContentView (scrollView);
    }

    @Override
    protected void onResume ()
    {
        super.onResume ();
        // The first read happens at once; any later ones are scheduled by run itself.
        run ();
    }

    @Override
    protected void onPause ()
    {
        // Without this the loop would keep reading in the background, and every resume would start
        // another chain of reads.
        handler.removeCallbacks (this);
        super.onPause ();
    }

    /**
     * Reads the file into the view and, with an interval set, schedules the next read.
     */
    @Override
    public void run ()
    {
        try
        {
            StringBuilder text = new StringBuilder ();
            BufferedReader reader = new BufferedReader (new FileReader (file));
            String line;
            while ((line = reader.readLine ()) != null)
            {
                // Each line is rebuilt with a '\n', so any line ending in the file is shown the
                // same way.
                text.append (line).append ('\n');
            }
            reader.close ();
            textView.setText (text);
        }
        catch (IOException e)
        {
            // A failed read still falls through to the rescheduling below, so a file that appears
            // later is shown on a following pass.
            textView.setText ("Cannot read " + file.getPath ());
        }
        if (updateInterval > 0)
        {
            // The interval is in seconds; for example 5 posts the next read 5000 ms later.
            handler.postDelayed (this, 1000L * updateInterval);
        }
    }
}
