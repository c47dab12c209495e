package com.cyratia.stracks;

import dialogs.ProgressWindow;
import net.Downloader;

class DownloadProgressListener extends Downloader {
    final sTracksBasic basic;
    final ProgressWindow callback;
    int lastChunk = 0;

    DownloadProgressListener(sTracksBasic basic, ProgressWindow owner) {
        super();
        this.basic = basic;
        this.callback = owner;
    }

    @Override
    public void onProgress(int index, int n) {
        // post progress to the UI thread only when the kilobyte count changes
        final int num = index / 1024;
        final int max = n / 1024;
        // Bytes 2048 to 3071 all give 2 kb, so only the first of them posts. Nothing posts before
        // the first full kilobyte.
        if (num == lastChunk) return;
        basic.handler.post(new UiUpdateRunnable(this, num, max));
        lastChunk = num;
    }

    @Override
    public void onComplete(int n) {
        int kb = n / 1024;
        basic.log("total bytes: " + n);
        // The completion total is posted in whole kilobytes, rounded down.
        basic.handler.post(new ProgressRunnable(this, kb));
    }
}
