package com.cyratia.share.activity;

import android.content.DialogInterface;

/**
 * Only closes the dialog; nothing is changed.
 */
class CancelNewFileListener implements DialogInterface.OnClickListener
{
    CancelNewFileListener (FileExplorerActivity activity)
    {
    }

    @Override
    public void onClick (DialogInterface d, int which)
    {
        d.dismiss ();
    }
}
