package com.cyratia.stracks;

import android.view.View;

class LockClickListener implements View.OnClickListener
{
 final sTracksLayout layout;

 LockClickListener (sTracksLayout layout)
 { this.layout = layout; }

 /**
  * The map's lock button: a locked pager leaves swipes to the map; a second tap unlocks it.
  */
 public void onClick (View v)
 {
  if (layout.viewPager.isEnabled ()) layout.lockPager ();
  else layout.unlockPager ();
 }
}
