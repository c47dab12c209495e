package com.cyratia.stracks;

import dialogs.BusyDialog;
import net.SocketClient;

/** Sends the waypoint photo and shows the kilobytes sent in the dialog. */
class UploadClient extends SocketClient {
    final sTracksActivity activity;
    final BusyDialog dialog;
    int lastKb = -1;

    UploadClient(sTracksActivity activity, BusyDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onProgress(int bytes, int total) {
        final int kb = bytes / 1024;
        final int max = total / 1024;
        // posts only when the kilobyte count changes
        if (kb == lastKb) return;
        lastKb = kb;
        activity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                dialog.setMax(max);
                dialog.setProgress(kb);
            }
        });
    }
}
