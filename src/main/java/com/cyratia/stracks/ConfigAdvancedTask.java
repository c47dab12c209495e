/*
 * Builds the "advanced" settings dialog with one unchecked checkbox per reset choice, stacked
 * vertically. All five boxes go to ResetDataClickListener, which acts on OK; Cancel does nothing.
 */
package com.cyratia.stracks;

import android.widget.CheckBox;
import android.widget.LinearLayout;

import dialogs.DialogBuilder;

/**
 * Settings entry "advanced": what to reset (all, settings, units, home position, start count).
 */
class ConfigAdvancedTask extends sTracksConfig.ConfigEntry
{
 final sTracksConfig config;

 /**
  * config.super runs the constructor of the inner ConfigEntry class on this config instance.
  */
 ConfigAdvancedTask (sTracksConfig config, String name)
 { config.super (name);
   this.config = config;
 }

 void run ()
 {
  DialogBuilder d = new DialogBuilder (config, name);
  LinearLayout ll = new LinearLayout (config);
  ll.setOrientation (LinearLayout.VERTICAL);
  String[] labels = { "Reset all", "Reset settings", "Reset units", "Reset home position", "Reset start" };
  CheckBox[] boxes = new CheckBox[labels.length];
  for (int i = 0; i < labels.length; i++)
  { boxes[i] = d.newCheckBox ();
    boxes[i].setText (labels[i]);
    ll.addView (boxes[i]);
  }
  d.setView (ll);
  // Boxes are passed by index, so reordering the labels changes which reset each box requests.
  d.setPositiveButton (config.okLabel, new ResetDataClickListener (config, boxes[0], boxes[1], boxes[2], boxes[3], boxes[4]));
  d.setNegativeButton (config.cancelLabel, null);
  d.show ();
 }
}
