package com.cyratia.stracks;

import android.view.View;

class AntStatusClickListener implements View.OnClickListener
{
 final sTracksDialog dialog;

 AntStatusClickListener (sTracksDialog dialog)
 { this.dialog = dialog; }

 /**
  * A tap on the ANT+ dialog shows the sensors' state anew.
  */
 public void onClick (View v)
 {
  dialog.updateHeartRateStatus ();
  dialog.updatePowerStatus ();
  dialog.updateCadenceStatus ();
 }
}
