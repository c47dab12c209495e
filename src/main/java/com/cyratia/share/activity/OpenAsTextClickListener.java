/*
 * A dialog button handler that hands its file to the activity's openFile; which button was pressed
 * is ignored, so any button given this listener opens the file.
 */
package com.cyratia.share.activity;

import android.content.DialogInterface;

import java.io.File;

/**
 * Opens a file of unknown type in the text viewer.
 */
class OpenAsTextClickListener implements DialogInterface.OnClickListener
{
    private final FileExplorerActivity activity;
    private final File file;

    OpenAsTextClickListener (FileExplorerActivity activity, File file)
    {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void onClick (DialogInterface d, int which)
    {
        activity.openFile (file);
    }
}
