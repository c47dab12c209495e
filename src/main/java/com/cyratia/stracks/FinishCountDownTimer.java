package com.cyratia.stracks;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * The interaction-timeout countdown: shows the seconds left and quits the app at the end.
 */
class FinishCountDownTimer extends CountDownTimer
{
 final sTracksDialog dialog;
 final TextView text;

 FinishCountDownTimer (sTracksDialog dialog, long millis, long interval, TextView text)
 {
  super (millis, interval);
  this.dialog = dialog;
  this.text = text;
 }

 public void onTick (long left)
 { text.setText ("Finish sTracks in " + (left + 999) / 1000 + " sec."); }

 public void onFinish ()
 { dialog.quitApp (); }
}
