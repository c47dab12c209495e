package com.cyratia.stracks;

import android.content.Context;

import net.AuthRequest;
import net.HttpClient;

/** The request that uploads the diagnostic logs after a track; its exchanges go to the app's log. */
class LogUploadClient extends AuthRequest {
    final sTracksTrack track;

    LogUploadClient(sTracksTrack track, Context context, HttpClient client, float version) {
        super(context, client, version);
        this.track = track;
    }

    @Override
    public void onLog(String message) {
        track.log(message);
    }
}
