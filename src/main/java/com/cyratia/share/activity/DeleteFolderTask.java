/*
 * Deletes a folder tree as a BackgroundTask, then dismisses the busy dialog and posts a
 * DeleteDoneRunnable through the activity's handler.
 */
package com.cyratia.share.activity;

import java.io.File;

import dialogs.BusyDialog;
import tasks.BackgroundTask;

class DeleteFolderTask extends BackgroundTask
{
    final FileExplorerActivity owner;
    private final File target;
    private final BusyDialog dialog;

    DeleteFolderTask (FileExplorerActivity owner, File target, BusyDialog dialog)
    {
        this.owner = owner;
        this.target = target;
        this.dialog = dialog;
    }

    @Override
    public void runTask ()
    {
        owner.deleteRecursive (target);
        // The pause keeps the busy dialog up for at least 1.5 seconds, even for a folder that
        // deletes instantly.
        try{Thread.sleep (1500);} catch (InterruptedException e) {}
        dialog.dismiss ();
        owner.handler.post (new DeleteDoneRunnable(this));
    }
}
