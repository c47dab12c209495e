/*
 * Waits two seconds in execute, writes 17 into slot 100 of the shared values array, then closes
 * the progress window.
 */
package com.cyratia.stracks;

import dialogs.ProgressWindow;
import tasks.BackgroundTask;

class DelayedTask extends BackgroundTask {
    final int[] values;
    final ProgressWindow window;
    DelayedTask(sTracksBasic basic, int[] values, ProgressWindow window) {
        this.values = values;
        this.window = window;
    }

    @Override
    public void execute() {
        try {
            Thread.sleep(2000);
        }
        catch (InterruptedException e) {}
        // The values array needs at least 101 entries.
        values[100] = 17;
        window.close();
    }
}
