/*
 * Shows a metric/imperial radio pair and the units option checkbox, both preset from config, and
 * hands them to UnitsChoiceClickListener to apply on OK; Cancel changes nothing.
 */
package com.cyratia.stracks;

import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import dialogs.DialogBuilder;

/**
 * Settings entry "options": the unit system (radio ids 2000 metric, 2001 imperial, as
 * UnitsChoiceClickListener reads them) and the units option.
 */
class ConfigOptionsTask extends sTracksConfig.ConfigEntry
{
 final sTracksConfig config;

 ConfigOptionsTask (sTracksConfig config, String name)
 { config.super (name);
   this.config = config;
 }

 void run ()
 {
  DialogBuilder d = new DialogBuilder (config, name);
  RadioGroup group = new RadioGroup (config);
  String[] labels = { "Metric (km, m)", "Imperial (mi, ft)" };
  for (int i = 0; i < labels.length; i++)
  { RadioButton b = d.newRadioButton ();
    b.setId (2000 + i);
    b.setText (labels[i]);
    group.addView (b);
  }
  // A unitSystem of 0 preselects metric (2000); any other value preselects imperial (2001).
  group.check (2000 + (config.unitSystem == 0 ? 0 : 1));
  CheckBox box = d.newCheckBox ();
  box.setText ("Units option");
  box.setChecked (config.unitsOption);
  // The group and the box are wrapped in one vertical layout because the dialog takes a single
  // view.
  LinearLayout ll = new LinearLayout (config);
  ll.setOrientation (LinearLayout.VERTICAL);
  ll.addView (group);
  ll.addView (box);
  d.setView (ll);
  d.setPositiveButton (config.okLabel, new UnitsChoiceClickListener (config, group, box));
  d.setNegativeButton (config.cancelLabel, null);
  d.show ();
 }
}
