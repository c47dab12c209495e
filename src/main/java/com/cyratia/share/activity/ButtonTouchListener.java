/*
 * Pairs with FileExplorerActivity.ActionButton: the down event turns the button grey, the up event
 * restores the activity's bgColor and then runs performAction.
 */
package com.cyratia.share.activity;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lights a button while it is pressed and runs its action when the finger lifts.
 */
class ButtonTouchListener implements View.OnTouchListener
{
    private final FileExplorerActivity.ActionButton button;
    private final FileExplorerActivity activity;

    ButtonTouchListener (FileExplorerActivity.ActionButton button, FileExplorerActivity activity)
    {
        this.button = button;
        this.activity = activity;
    }

    @Override
    public boolean onTouch (View view, MotionEvent event)
    {
        if (event.getAction () == MotionEvent.ACTION_DOWN)
        {
            button.setBackgroundColor (Color.GRAY);
        }
        else if (event.getAction () == MotionEvent.ACTION_UP)
        {
            // The colour is put back before the action runs, so a button whose action leaves the
            // screen does not stay grey.
            button.setBackgroundColor (activity.bgColor);
            button.performAction ();
        }
        // Returning true claims the whole gesture, so the up event reaches this listener.
        return true;
    }
}
