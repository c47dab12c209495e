/*
 * Background task that replays a recorded track file into a new track with the given name. It
 * begins and starts the track, clears and resets the overlay, reads the file, then stops and
 * finishes the track. Afterwards it drops the current track and posts a TaskRunnable to the
 * handler.
 */
package com.cyratia.stracks;

class TrackSaveTask extends tasks.BackgroundTask
{
 final sTracksTrack track;
 final String name;
 final track.TrackFile recorder;
 final dialogs.DialogBuilder dialog;

 TrackSaveTask (sTracksTrack track, String name,
		track.TrackFile recorder, dialogs.DialogBuilder dialog)
 { this.track = track;
   this.name = name;
   this.recorder = recorder;
   this.dialog = dialog;
 }

 public void runTask()
 {
  // readingTrack stays true for the whole read and is cleared before the TaskRunnable is posted.
  track.readingTrack = true;

  track.beginTrack (name,false);
  track.startTrack();
  track.trackOverlay.clearTrack();
  track.trackOverlay.reset();
  recorder.read();
  track.stopTrack();
  track.finishTrack (0,null,null);
  track.currentTrack = null;
  track.readingTrack = false;

  track.handler.post (new TaskRunnable (this));
 }
}
