/*
 * An ActionButton that opens the activity's homeDir through navigateTo, from whatever folder is
 * currently shown.
 */
package com.cyratia.share.activity;

import android.content.Context;

/**
 * Goes back to the home folder.
 */
class HomeButton extends FileExplorerActivity.ActionButton
{
    private final FileExplorerActivity activity;

    HomeButton (FileExplorerActivity activity, Context context, String label)
    {
        // Needs an enclosing FileExplorerActivity because ActionButton is an inner class.
        activity.super (context, label);
        this.activity = activity;
    }

    @Override
    public void performAction ()
    {
        activity.navigateTo (activity.homeDir);
    }
}
