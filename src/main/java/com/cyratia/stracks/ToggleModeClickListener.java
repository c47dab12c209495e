/*
 * Each click advances the layout's display mode modulo 7, turning 1 into 3 and 4 into 5. Starting
 * from 0, the modes cycle 0, 3, 5, 6, 0.
 */
package com.cyratia.stracks;

import android.view.View;

class ToggleModeClickListener implements View.OnClickListener
{
 final sTracksLayout layout;

 ToggleModeClickListener (sTracksLayout layout)
 { this.layout = layout; }

 public void onClick (View v)
 { layout.displayMode = (layout.displayMode+1) % 7;
   if (layout.displayMode == 1) layout.displayMode = 3;
   if (layout.displayMode == 4) layout.displayMode = 5;
 }
}
