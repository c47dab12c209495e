/*
 * Gives a touched view a grey background on touch-down and clears it on touch-up. Returning false
 * leaves the event to the view's other handlers, such as click listeners. The layout passed to the
 * constructor is not stored.
 */
package com.cyratia.stracks;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

class TouchHighlightListener implements View.OnTouchListener {

  TouchHighlightListener(sTracksLayout layout) {
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN) 
      view.setBackgroundColor(0xffaaaaaa);
    if (event.getAction() == MotionEvent.ACTION_UP)
      view.setBackgroundColor(Color.TRANSPARENT);
    return false;
  }

}
