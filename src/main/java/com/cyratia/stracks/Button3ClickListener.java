package com.cyratia.stracks;

import android.view.View;

/**
 * The right bottom button: its configured short action (button 2).
 */
class Button3ClickListener implements View.OnClickListener
{
 final sTracksLayout layout;

 Button3ClickListener (sTracksLayout layout)
 { this.layout = layout; }

 public void onClick (View v)
 { if (!layout.locked) layout.runAction(2); }
}
