/*
 * A dialog button handler that starts the track on the stored dialog, whichever button index
 * arrives.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;

class StartTrackClickListener implements DialogInterface.OnClickListener
{
 final sTracksDialog dialog;

 StartTrackClickListener (sTracksDialog dialog)
 { this.dialog = dialog; }

 /**
  * OK starts the track.
  */
 public void onClick (DialogInterface ifc, int which)
 { dialog.startTrack(); }
}
