package com.cyratia.stracks;

import android.content.DialogInterface;

class EmptyCancelListener2 implements DialogInterface.OnCancelListener
{
 /**
  * Cancelling has no effect; the config argument is not kept.
  */
 EmptyCancelListener2 (sTracksConfig config)
 {
 }

 public void onCancel (DialogInterface ifc)
 { }
}
