/*
 * Confirms the units dialog. It derives unitSystem from the checked radio button and sets the axis
 * factors of the altitude, speed and heart rate charts to match. It then stores the option check
 * box, applies the settings and saves them.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.RadioGroup;

class UnitsChoiceClickListener implements DialogInterface.OnClickListener
{
 final sTracksConfig config;
 final CheckBox optionBox;
 final RadioGroup group;

 UnitsChoiceClickListener (sTracksConfig config, RadioGroup group, CheckBox optionBox)
 {
  this.config = config;
  this.group = group;
  this.optionBox = optionBox;
 }

 public void onClick (DialogInterface dialog, int which)
 { int id = group.getCheckedRadioButtonId();

   // The radio button ids start at 2000, so id 2000 gives 0, which is metric. With no button
   // checked the id is -1, giving -2001, which takes the other branch like any nonzero value.
   config.unitSystem = id-2000;
   if (config.unitSystem == 0)
   { config.altitudeChart.setXFactor (1); config.altitudeChart.setYFactor (1);
     config.speedChart.setXFactor (1); config.speedChart.setYFactor (1);
     config.heartRateChart.setXFactor (1); config.heartRateChart.setYFactor (1);
   }
   else
   { double milesPerKm = 0.621371192;
     double feetPerMetre = 3.280839895;
     config.altitudeChart.setXFactor (milesPerKm); config.altitudeChart.setYFactor (feetPerMetre);
     config.speedChart.setXFactor (milesPerKm); config.speedChart.setYFactor (milesPerKm);
     config.heartRateChart.setXFactor (milesPerKm); config.heartRateChart.setYFactor (1);
   }
   config.unitsOption = optionBox.isChecked();
   config.applySettings();
   config.saveSettings (true);
 }
}
