package com.cyratia.stracks;

import android.content.DialogInterface;

class AntStatusDismissListener implements DialogInterface.OnDismissListener
{
 final sTracksDialog dialog;

 AntStatusDismissListener (sTracksDialog dialog)
 { this.dialog = dialog; }

 /**
  * The ANT+ dialog is gone: sensor news no longer go to its view, and it may open again.
  */
 public void onDismiss (DialogInterface ifc)
 { dialog.antStatusView = null; }
}
