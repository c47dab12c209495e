/*
 * Clears the config's pending track for whichever dialog button it is attached to, then dismisses
 * the dialog.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;

class ClearTrackDialogListener implements DialogInterface.OnClickListener {

  final sTracksConfig config;
  
  ClearTrackDialogListener(sTracksConfig config) {
    this.config = config;
  }
  
  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    config.pendingTrack = null;
    dialogInterface.dismiss();
  }
 
}
