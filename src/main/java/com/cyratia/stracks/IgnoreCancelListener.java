/*
 * Cancel listener whose onCancel does nothing, so cancelling the dialog starts no action here.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;

class IgnoreCancelListener implements DialogInterface.OnCancelListener
{
 IgnoreCancelListener (sTracksConfig config)
 {
 }

 public void onCancel (DialogInterface ifc)
 { }
}
