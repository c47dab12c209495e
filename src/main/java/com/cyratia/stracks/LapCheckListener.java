package com.cyratia.stracks;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * One auto-lap choice of the recording dialog (minutes or km): checking its box enables its bar
 * and field and turns the other choice off. OK reads the boxes.
 */
class LapCheckListener implements CompoundButton.OnCheckedChangeListener
{
 final sTracksConfig config;
 final CheckBox otherBox;
 final SeekBar bar, otherBar;
 final TextView field, otherField;

 LapCheckListener (sTracksConfig config, CheckBox otherBox, SeekBar bar, TextView field,
   SeekBar otherBar, TextView otherField)
 {
  this.config = config; this.otherBox = otherBox; this.bar = bar; this.field = field;
  this.otherBar = otherBar; this.otherField = otherField;
 }

 public void onCheckedChanged (CompoundButton box, boolean checked)
 {
  if (checked) otherBox.setChecked (false);
  bar.setEnabled (checked);
  field.setEnabled (checked);
 }
}
