package com.cyratia.stracks;

import tasks.BackgroundTask;

class CountdownTask extends BackgroundTask
{
 final sTracksLayout layout;

 CountdownTask (sTracksLayout layout)
 { this.layout = layout; }

 /**
  * The countdown field reached zero: a beep and a short vibration.
  */
 @Override
 public void runTask ()
 {
  layout.playSound ("beep", false);
  layout.vibrate (500);
 }
}
