/*
 * Handles the Delete choice from the file menu. A folder is removed by a DeleteFolderTask behind a
 * busy dialog, while a single file is deleted at once and the list refreshed.
 */
package com.cyratia.share.activity;

import android.content.DialogInterface;

import java.io.File;

import dialogs.BusyDialog;

class DeleteClickListener implements DialogInterface.OnClickListener
{
    private final File file;
    private final FileExplorerActivity activity;

    DeleteClickListener (FileExplorerActivity activity, File file)
    {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void onClick (DialogInterface d, int item)
    {
        if (file.isDirectory ())
        {
            // The dialog is handed to the task, which dismisses it when the deletion is done.
            BusyDialog progress_dialog = new BusyDialog (activity);
            progress_dialog.setProgressStyle (0);
            progress_dialog.setMessage ("Deleting Folder");
            progress_dialog.show ();

            new DeleteFolderTask (activity, file, progress_dialog).startTask ();
        }
        else
        {
            file.delete ();
            activity.refresh ();
        }
    }
}
