package com.cyratia.share.activity;

/**
 * Refreshes the file list on the UI thread after a folder was deleted.
 */
class DeleteDoneRunnable implements Runnable
{
    private final DeleteFolderTask task;

    DeleteDoneRunnable (DeleteFolderTask task)
    {
        this.task = task;
    }

    @Override
    public void run ()
    {
        task.owner.refresh ();
    }
}
