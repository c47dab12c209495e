package com.cyratia.activity;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Resets a touched button's background on the owner's handler thread after 750 ms. mode records
 * whether the view is a TextView (0) or an ImageView (1).
 */
class ButtonFlashThread extends Thread {

    final Object
        target, view;
    
    public ButtonFlashThread(WayPointListActivity.ItemTouchListener target, TextView view) {

        mode = 0;
        this.target = target;
        this.view = view;
    }

    public ButtonFlashThread(WebViewActivity.NavTouchListener target, ImageView view) {

        mode = 1;
        this.target = target;
        this.view = view;
    }
    
    @Override
    public void run() {

        // delay button light off
        try {
            Thread.sleep(750);
        }
        catch (Exception e) {
        }
        
        // Mode 0 posts a UiUpdateTask in its mode 5, which resets text and background. Mode 1
        // posts mode 7, which resets only the background.
        if (mode == 0)
            ((WayPointListActivity.ItemTouchListener) target).outer.uiHandler.post(new UiUpdateTask(this));
        else
            ((WebViewActivity.NavTouchListener) target).outer.handler.post(new UiUpdateTask(this, null));
    }

	public final int mode;
}
