/*
 * Each constructor sets mode for its target type, and run casts target back according to mode, so
 * mode and target must always agree.
 */
package com.cyratia.stracks;

// progress bar update runnable for UI thread
class UiUpdateRunnable implements Runnable {
    public final int mode;
    final Object target;
    final int p, max;

    public UiUpdateRunnable(TimedActionTask t, int level, int cur) {
        mode = 1;
        target = t;
        p = level;
        max = cur;
    }

    public UiUpdateRunnable(RootHolder h, int level, int cur) {
        mode = 2;
        target = h;
        p = level;
        max = cur;
    }

    public UiUpdateRunnable(DownloadProgressListener h, int level, int cur) {
        mode = 0;
        target = h;
        p = level;
        max = cur;
    }

    @Override
    public void run() {
        switch (mode) {
            // Download progress logs "p / max kb", for example " 12 / 340 kb", and moves the
            // window to p.
            case 0:
                sTracksBasic s = ((DownloadProgressListener) target).basic;
                s.log(s.format("%3d / %d kb", p, max));
                ((DownloadProgressListener) target).window.setProgress(p);
                break;
            // For a TimedActionTask, the task's owner must be a sTracksDialog.DialogOwner. p
            // becomes the window maximum, progress resets to 0, and max is shown as the zoom
            // level.
            case 1:
                ((sTracksDialog.DialogOwner) ((TimedActionTask) target).owner).dialog.progressWindow.setMax(p);
                ((sTracksDialog.DialogOwner) ((TimedActionTask) target).owner).dialog.progressWindow.setProgress(0);
                ((sTracksDialog.DialogOwner) ((TimedActionTask) target).owner).dialog.progressWindow.setMessage("Zoom Level " + max);
                break;
            default:
                // A negative p only sets progress to max. Otherwise p names the zoom level, max
                // becomes the maximum, progress resets to 0, and a fresh map preview is shown.
                if (p < 0) (((RootHolder) target).root).progressWindow.setProgress(max);
                else {
                    (((RootHolder) target).root).progressWindow.setPreview((((RootHolder) target).root).mapView.createPreview());
                    (((RootHolder) target).root).progressWindow.setMessage("Zoom Level " + p);
                    (((RootHolder) target).root).progressWindow.setMax(max);
                    (((RootHolder) target).root).progressWindow.setProgress(0);
                }
        }
    }
}
