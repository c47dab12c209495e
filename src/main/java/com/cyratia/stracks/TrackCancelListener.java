/*
 * When the track dialog is cancelled, stores the track id and index captured at construction in
 * config, selects that track by index, and dismisses the builder.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;

class TrackCancelListener implements DialogInterface.OnCancelListener
{
 final sTracksConfig config;
 final long trackId;
 final int index;
 final dialogs.DialogBuilder dialog;

 TrackCancelListener (	sTracksConfig config, long trackId, int index, dialogs.DialogBuilder dialog)
 { this.config = config;
   this.trackId = trackId;
   this.index = index;
   this.dialog = dialog;
 }

 public void onCancel (DialogInterface dialog)
 { config.selectedTrackId = trackId;
   config.selectedTrackIndex = index;
   config.selectTrack (config.selectedTrackIndex);
   // This is the stored builder, not the DialogInterface parameter of the same name.
   this.dialog.dismiss();
 }
}
