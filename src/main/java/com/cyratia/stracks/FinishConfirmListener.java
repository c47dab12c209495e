package com.cyratia.stracks;

import android.content.DialogInterface;

class FinishConfirmListener implements DialogInterface.OnClickListener
{
 final sTracksLayout layout;

 FinishConfirmListener (sTracksLayout layout)
 { this.layout = layout; }

 /**
  * Yes on the finish prompt of a short track finishes it without uploads.
  */
 public void onClick (DialogInterface ifc, int which)
 { layout.finishTrack (0, null, null); }
}
