package com.cyratia.stracks;

import android.content.DialogInterface;
import android.location.Location;

class SetLocationDialogListener implements DialogInterface.OnClickListener {

  final sTracksDialog dialog;
  final Location location;
  
  SetLocationDialogListener(sTracksDialog dialog, Location location) {
    this.dialog = dialog;
    this.location = location;
  }
  
  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    // The location given at construction is handed back as the pending one for any button.
    dialog.pendingLocation = location;
    dialogInterface.dismiss();
  }

}
