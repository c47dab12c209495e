package com.cyratia.stracks;

import android.widget.ProgressBar;
import android.widget.TextView;

import dialogs.ProgressWindow;

/**
 * The progress of a track being read into the screen: its bar, status line and window.
 */
class TrackLoadProgress
{
 final sTracksTrack track;
 final ProgressBar progressBar;
 final TextView statusView;
 final ProgressWindow dialog;
 boolean resume;
 int index;

 TrackLoadProgress (sTracksTrack track, ProgressBar progressBar, TextView statusView, ProgressWindow dialog)
 { this.track = track; this.progressBar = progressBar; this.statusView = statusView; this.dialog = dialog; }
}
