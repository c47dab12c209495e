/*
 * An ActionButton that ends the file browser with finish, leaving no result set.
 */
package com.cyratia.share.activity;

import android.content.Context;

/**
 * Closes the file browser without a result.
 */
class ExitButton extends FileExplorerActivity.ActionButton
{
    private final FileExplorerActivity activity;

    ExitButton (FileExplorerActivity activity, Context context, String label)
    {
        // ActionButton is an inner class, so its constructor needs an enclosing
        // FileExplorerActivity instance, given here through activity.super.
        activity.super (context, label);
        this.activity = activity;
    }

    @Override
    public void performAction ()
    {
        activity.finish ();
    }
}
