/*
 * Waits 1.5 seconds in execute and then closes the progress window; an interrupt ends the wait
 * early, but the window still closes.
 */
package com.cyratia.stracks;

import dialogs.ProgressWindow;
import tasks.BackgroundTask;

class DelayedCloseTask extends BackgroundTask {
    final ProgressWindow window;
    DelayedCloseTask(sTracksTrack track, ProgressWindow window) {
        this.window = window;
    }

    @Override
    public void execute() {
        try {
            Thread.sleep(1500);
        }
        catch (InterruptedException e) {}
        window.close();
    }
}
