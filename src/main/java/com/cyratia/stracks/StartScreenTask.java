package com.cyratia.stracks;

import android.view.View;

class StartScreenTask implements Runnable
{
 final sTracksLayout layout;
 final boolean show;

 StartScreenTask (sTracksLayout layout, boolean show)
 { this.layout = layout; this.show = show; }

 /**
  * Shows the start screen over the pages (About), or hides it again.
  */
 public void run ()
 {
  layout.startView.setVisibility (show ? View.VISIBLE : View.GONE);
  if (show) layout.startView.bringToFront ();
 }
}
