package com.cyratia.stracks;

// updates the progress display of a track operation on the UI thread
class TrackStatusRunnable implements Runnable {
    public final int mode;
    final TrackLoadProgress owner;

    public TrackStatusRunnable(TrackLoadProgress owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void run() {
        String info = "";
        switch (mode) {
            case 0:
                // When resuming, STOP runs at once and LAP is queued, so the lap follows the stop.
                if (owner.resume) {
                    owner.track.sendEvent("stop", null, null);
                    owner.track.sendEvent("lap", null, null);
                }

                // create status line
                info = owner.track.formatTime(owner.track.trackDuration) + " h          ";
                // Distance under 1000 m is shown in meters, otherwise in kilometers; 2400 m shows
                // as 2 km.
                if (owner.track.distance < 1000.0)
                    info += owner.track.format("%3.0f m", owner.track.distance);
                else
                    info += owner.track.format("%3.0f km", owner.track.distance / 1000);
                info += owner.track.format("          %4.0f m", owner.track.getAltitude());

                // update progress bar
                owner.progressBar.setProgress(owner.index);
                owner.statusView.setText(info);
                break;
            default:
                // update progress bar
                owner.progressBar.setProgress(owner.index);
                // Map rotation is reset and the overlay is rebuilt before the final redraw.
                owner.track.mapView.setRotation(0);
                owner.track.trackOverlay.reset();
                owner.track.trackOverlay.recompute();
                owner.track.trackOverlay.redraw();
                owner.track.mapView.postInvalidate();
                owner.track.refreshLayout();
                // The dialog closes one second later, without holding up the UI thread meanwhile.
                owner.track.handler.postDelayed(owner.dialog::close, 1000);
        }
    }
}
