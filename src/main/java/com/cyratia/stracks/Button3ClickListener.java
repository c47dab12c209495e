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
 { if (layout.locked) return;
   // In layout edit mode it adds a field to the page, up to the largest grid.
   if (!layout.editMode) layout.runAction(2);
   else if (layout.pageLayout[layout.currentPage] < (layout.currentPage < 3 ? 12 : 4))
   { layout.pageLayout[layout.currentPage]++;
     layout.buildPage(layout.currentPage);
   }
 }
}
