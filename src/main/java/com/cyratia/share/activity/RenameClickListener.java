package com.cyratia.share.activity;

import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;

/**
 * Renames the file to the entered name in the same folder and refreshes the list. An empty name
 * or a failed rename shows a message.
 */
class RenameClickListener implements DialogInterface.OnClickListener
{
    private final FileExplorerActivity activity;
    private final EditText nameEdit;
    private final File file;

    RenameClickListener (FileExplorerActivity activity, EditText nameEdit, File file)
    {
        this.activity = activity;
        this.nameEdit = nameEdit;
        this.file = file;
    }

    @Override
    public void onClick (DialogInterface d, int which)
    {
        String name = nameEdit.getText ().toString ().trim ();
        if (name.isEmpty () || !file.renameTo (new File (file.getParentFile (), name)))
        {
            activity.handler.post (new MessageRunnable (activity, activity, "Rename failed"));
        }
        activity.refresh ();
    }
}
