package com.cyratia.stracks;

import android.content.BroadcastReceiver;
import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

import dialogs.DialogBuilder;

/**
 * Closes a notice after its time on the UI thread and ends the timer that ran it.
 */
class DialogDismissTask extends TimerTask
{
 final DialogBuilder dialog;
 final Timer timer;

 DialogDismissTask (BroadcastReceiver receiver, DialogBuilder dialog, Timer timer)
 { this.dialog = dialog; this.timer = timer; }

 public void run ()
 {
  new Handler(Looper.getMainLooper()).post(dialog::dismiss);
  timer.cancel();
 }
}
