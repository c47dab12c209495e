package com.cyratia.stracks;

import android.content.DialogInterface;

class DefineHomeListener implements DialogInterface.OnClickListener
{
 final sTracksDialog dialog;

 DefineHomeListener (sTracksDialog dialog)
 { this.dialog = dialog; }

 /**
  * OK on the home-position prompt saves the current position as Home.
  */
 public void onClick (DialogInterface ifc, int which)
 { dialog.createWaypoint ("Home", false); }
}
