package com.cyratia.stracks;

import android.content.DialogInterface;
import android.widget.CheckBox;

class PageListOkListener implements DialogInterface.OnClickListener
{
 final sTracksConfig config;
 final CheckBox[] boxes;

 PageListOkListener (sTracksConfig config, CheckBox[] boxes)
 { this.config = config; this.boxes = boxes; }

 /**
  * OK shows the checked pages only: the pager is rebuilt and the choice saved with the layout.
  */
 public void onClick (DialogInterface ifc, int which)
 {
  for (int j = 0; j < boxes.length; j++) config.pageEnabled[j] = boxes[j].isChecked ();
  config.initPager ();
  config.saveLayout ();
 }
}
