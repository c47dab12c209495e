/*
 * Waits two seconds in execute, then starts playback through basic.audioPlayer at the stored
 * volume; an interrupt only shortens the wait.
 */
package com.cyratia.stracks;

import tasks.BackgroundTask;

class DelayedPlaybackTask extends BackgroundTask {
    final sTracksBasic basic;
    final float volume;

    DelayedPlaybackTask(sTracksBasic basic, float volume) {
        this.basic = basic;
        this.volume = volume;
    }

    @Override
    public void execute() {
        try {
            Thread.sleep(2000);
        }
        catch (InterruptedException e) {}
        basic.audioPlayer.play(true, volume);
    }
}
