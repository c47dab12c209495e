/*
 * Adds the New button to the file explorer. performAction builds a dialog with a name field and a
 * text field, whose OK hands both fields to CreateFileListener and whose Cancel goes to
 * CancelNewFileListener.
 */
package com.cyratia.share.activity;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import dialogs.DialogBuilder;

class NewFileButton extends FileExplorerActivity.ActionButton
{
    private final FileExplorerActivity activity;

    NewFileButton (FileExplorerActivity activity, Context context, String label)
    {
        // ActionButton is an inner class of FileExplorerActivity, so its constructor must be
        // called on an activity instance; that instance also supplies the button's colors.
        activity.super(context, label);
        this.activity = activity;
    }

    @Override
    public void performAction ()
    {
        DialogBuilder dialog = new DialogBuilder (activity);
        dialog.setTitle("New File");

        LinearLayout layout = new LinearLayout (activity);
        layout.setOrientation (LinearLayout.VERTICAL);
        int padding = 5 * activity.dpScale;
        layout.setPadding (padding, padding, padding, padding);

        TextView nameLabel = dialog.newTextView();
        nameLabel.setText ("Name");
        nameLabel.setTextSize (19);
        layout.addView (nameLabel);

        final EditText nameEdit = dialog.newEditText();
        // Both fields start empty on every press, since each press builds a new dialog.
        nameEdit.setText ("");
        nameEdit.setTextSize (20);
        nameEdit.setInputType (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView (nameEdit);

        TextView textLabel = dialog.newTextView();
        textLabel.setText ("Text");
        textLabel.setTextSize (19);
        layout.addView (textLabel);

        final EditText textEdit = dialog.newEditText();
        textEdit.setText ("");
        textEdit.setTextSize (20);
        layout.addView (textEdit);

        dialog.setView (layout);
        dialog.setPositiveButton("OK", new CreateFileListener(activity, nameEdit, textEdit));
        dialog.setNegativeButton("Cancel", new CancelNewFileListener(activity));
        dialog.show();
    }
}
