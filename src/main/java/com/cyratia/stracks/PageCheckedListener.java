package com.cyratia.stracks;

import android.widget.CompoundButton;
import android.widget.TextView;

class PageCheckedListener implements CompoundButton.OnCheckedChangeListener
{
 final TextView title;

 PageCheckedListener (sTracksConfig config, TextView title)
 { this.title = title; }

 /**
  * A page's title in the data-pages dialog is shown enabled while the page is checked.
  */
 public void onCheckedChanged (CompoundButton box, boolean checked)
 { title.setEnabled (checked); }
}
