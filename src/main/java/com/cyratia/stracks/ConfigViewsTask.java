package com.cyratia.stracks;

import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import dialogs.DialogBuilder;

/**
 * Settings entry "views": border width, margin and corner radius of the data fields, each on a
 * slider that shows its value as it moves.
 */
class ConfigViewsTask extends sTracksConfig.ConfigEntry
{
 final sTracksConfig config;

 ConfigViewsTask (sTracksConfig config, String name)
 { config.super (name);
   this.config = config;
 }

 void run ()
 {
  DialogBuilder d = new DialogBuilder (config, name);
  LinearLayout ll = new LinearLayout (config);
  ll.setOrientation (LinearLayout.VERTICAL);
  TextView text = d.newTextView ();
  slider (ll, text, "Border", config.fieldBorder, 9, config.fieldBorder - 1)
    .setOnSeekBarChangeListener (new BorderSeekListener (config, text));
  text = d.newTextView ();
  slider (ll, text, "Margin", config.fieldMargin, 20, config.fieldMargin)
    .setOnSeekBarChangeListener (new MarginSeekListener (config, text));
  text = d.newTextView ();
  slider (ll, text, "Radius", config.fieldRadius, 30, config.fieldRadius)
    .setOnSeekBarChangeListener (new RadiusSeekListener (config, text));
  d.setView (ll);
  d.setPositiveButton (config.okLabel, (ifc, which) -> config.saveLayout ());
  d.show ();
 }

 /** A label with its value and the slider under it. */
 SeekBar slider (LinearLayout ll, TextView text, String label, int value, int max, int progress)
 {
  text.setText (config.format (" %s  %d", label, value));
  SeekBar bar = new SeekBar (config);
  bar.setMax (max);
  bar.setProgress (progress);
  ll.addView (text);
  ll.addView (bar);
  return bar;
 }
}
