/*
 * Shows a two-button colour scheme choice, preselected from the current scheme, and applies it
 * through RadioGroupConfirmListener on OK.
 */
package com.cyratia.stracks;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import dialogs.DialogBuilder;

/**
 * Settings entry "extras": the colour scheme (radio id 1000 the alternate one, as
 * RadioGroupConfirmListener reads it).
 */
class ConfigExtrasTask extends sTracksConfig.ConfigEntry
{
 final sTracksConfig config;

 ConfigExtrasTask (sTracksConfig config, String name)
 { config.super (name);
   this.config = config;
 }

 void run ()
 {
  DialogBuilder d = new DialogBuilder (config, name);
  RadioGroup group = new RadioGroup (config);
  String[] labels = { "Alternate colours", "Default colours" };
  for (int i = 0; i < labels.length; i++)
  { RadioButton b = d.newRadioButton ();
    // Ids follow label order: 1000 alternate, 1001 default.
    b.setId (1000 + i);
    b.setText (labels[i]);
    group.addView (b);
  }
  // Any scheme other than the alternate one is shown as Default.
  group.check (config.currentScheme == config.alternateScheme ? 1000 : 1001);
  d.setView (group);
  d.setPositiveButton (config.okLabel, new RadioGroupConfirmListener (config, group));
  d.setNegativeButton (config.cancelLabel, null);
  d.show ();
 }
}
