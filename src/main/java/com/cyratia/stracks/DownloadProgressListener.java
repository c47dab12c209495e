/*
 * Forwards download progress to the progress window by posting to basic.handler, counting in whole
 * kilobytes; onComplete logs the byte total and posts a final ProgressRunnable.
 */
package com.cyratia.stracks;

import dialogs.ProgressWindow;
import net.Downloader;

class DownloadProgressListener extends Downloader {
    final sTracksBasic basic;
    final ProgressWindow window;
    int lastChunk = 0;

    DownloadProgressListener(sTracksBasic basic, ProgressWindow window) {
        super();
        this.basic = basic;
        this.window = window;
    }

    @Override
    public void onProgress(int bytes, int total) {
        // post progress to the UI thread only when the kilobyte count changes
        final int kb = bytes / 1024;
        final int max = total / 1024;
        // lastChunk starts at 0, so progress below 1024 bytes posts nothing. For example, 2047
        // bytes gives kb 1 and posts only if the last posted value was not 1.
        if (kb == lastChunk) return;
        basic.handler.post(new UiUpdateRunnable(this, kb, max));
        lastChunk = kb;
    }

    @Override
    public void onComplete(int total) {
        int kb = total / 1024;
        basic.log("total bytes: " + total);
        basic.handler.post(new ProgressRunnable(this, kb));
    }
}
