package com.cyratia.share.activity;

import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes a new file with the entered name and text into the current folder and refreshes the
 * list. An empty name or a write error shows a message.
 */
class CreateFileListener implements DialogInterface.OnClickListener
{
    private final FileExplorerActivity activity;
    private final EditText nameEdit;
    private final EditText textEdit;

    CreateFileListener (FileExplorerActivity activity, EditText nameEdit, EditText textEdit)
    {
        this.activity = activity;
        this.nameEdit = nameEdit;
        this.textEdit = textEdit;
    }

    @Override
    public void onClick (DialogInterface d, int which)
    {
        String name = nameEdit.getText ().toString ().trim ();
        try
        {
            if (name.isEmpty ())
            {
                throw new IOException ("no name");
            }
            FileWriter writer = new FileWriter (new File (activity.currentDir, name));
            writer.write (textEdit.getText ().toString ());
            writer.close ();
        }
        catch (IOException e)
        {
            activity.handler.post (new MessageRunnable (activity, activity, "Create failed"));
        }
        activity.refresh ();
    }
}
