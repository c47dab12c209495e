/*
 * When a track entry is clicked, stores the track id and index captured at construction in config,
 * selects that track by index, and dismisses the dialog. The position comes from the constructor,
 * not from the click's id.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;

class TrackSelectClickListener implements DialogInterface.OnClickListener
{
 final sTracksConfig config;
 final long trackId;
 final int index;

 TrackSelectClickListener (sTracksConfig config, long trackId, int index)
 { this.config = config;
   this.trackId = trackId;
   this.index = index; }

 public void onClick (DialogInterface dialog, int id)
 { config.selectedTrackId = trackId;
   config.selectedTrackIndex = index;
   config.selectTrack (config.selectedTrackIndex);
   dialog.dismiss();
 }
}
