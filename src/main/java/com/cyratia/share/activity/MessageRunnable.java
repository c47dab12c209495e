package com.cyratia.share.activity;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a short message for the file browser. Posted to the activity's handler.
 */
class MessageRunnable implements Runnable
{
    private final Context context;
    private final String message;

    MessageRunnable (Context context, FileExplorerActivity activity, String message)
    {
        this.context = context;
        this.message = message;
    }

    @Override
    public void run ()
    {
        Toast.makeText (context, message, Toast.LENGTH_SHORT).show ();
    }
}
