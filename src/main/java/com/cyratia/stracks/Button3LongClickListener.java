package com.cyratia.stracks;

import android.view.View;

/**
 * The right bottom button: its configured long action (button 5).
 */
class Button3LongClickListener implements View.OnLongClickListener
{
 final sTracksLayout layout;

 Button3LongClickListener (sTracksLayout layout)
 { this.layout = layout; }

 public boolean onLongClick (View v)
 {
  if (layout.locked) return true;
  layout.vibrate(50);
  layout.runAction(5);
  return true;
 }
}
