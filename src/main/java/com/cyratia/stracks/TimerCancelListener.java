/*
 * Stops a countdown timer when its dialog is cancelled, when a button is clicked, or when the
 * dialog is dismissed. Cancelling and button clicks also record the current time in the dialog's
 * lastCancelTime; a plain dismissal does not.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;
import android.os.CountDownTimer;

class TimerCancelListener implements DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener, DialogInterface.OnDismissListener
{
 final sTracksDialog dialog; final CountDownTimer timer;

 TimerCancelListener (sTracksDialog dialog, CountDownTimer timer)
 { this.dialog = dialog; this.timer = timer; }

 public void onCancel (DialogInterface ifc)
 { timer.cancel(); dialog.lastCancelTime = System.currentTimeMillis(); }

 /**
  * Every button counts as a cancel, whatever value which has.
  */
 public void onClick (DialogInterface ifc, int which)
 { onCancel(ifc); }

 public void onDismiss (DialogInterface ifc)
 { timer.cancel(); }
}
