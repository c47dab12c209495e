/*
 * Highlights a touched TextView: pressing gives it a grey background with white text, and
 * releasing sets a transparent background with dark text.
 */
package com.cyratia.stracks;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

class ButtonHighlightTouchListener implements View.OnTouchListener
{
 ButtonHighlightTouchListener (sTracksLayout layout)
 { }

 public boolean onTouch (View view, MotionEvent event)
 { TextView button = (TextView)view;
   if (event.getAction() == MotionEvent.ACTION_DOWN)
   { button.setBackgroundColor (0xFFAAAAAA);
     button.setTextColor (Color.WHITE);
   }
   if (event.getAction() == MotionEvent.ACTION_UP)
   { button.setBackgroundColor (Color.TRANSPARENT);
     button.setTextColor (0xFF303030);
   }
   // Returning false leaves the event unconsumed, so the view's own touch and click handling still
   // runs.
   return false;
 }
}
