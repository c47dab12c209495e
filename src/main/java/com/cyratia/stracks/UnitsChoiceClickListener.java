package com.cyratia.stracks;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.RadioGroup;

class UnitsChoiceClickListener implements DialogInterface.OnClickListener
{
 final sTracksConfig config;
 final CheckBox box;
 final RadioGroup group;

 UnitsChoiceClickListener (sTracksConfig config, RadioGroup group, CheckBox box)
 {
  this.config = config;
  this.group = group;
  this.box = box;
 }

 public void onClick (DialogInterface dlg, int which)
 { int id = group.getCheckedRadioButtonId();

   // The checked radio id minus 2000; with nothing checked the id is -1, giving -2001, which takes
   // the non-zero branch.
   config.unitSystem = id-2000;
   if (config.unitSystem == 0)
   { config.altitudeChart.setXFactor (1); config.altitudeChart.setYFactor (1);
     config.speedChart.setXFactor (1); config.speedChart.setYFactor (1);
     config.heartRateChart.setXFactor (1); config.heartRateChart.setYFactor (1);
   }
   else
   { double f1 = 0.621371192;
     double f2 = 3.280839895;
     config.altitudeChart.setXFactor (f1); config.altitudeChart.setYFactor (f2);
     config.speedChart.setXFactor (f1); config.speedChart.setYFactor (f1);
     // The value chart's Y axis stays unscaled in both systems.
     config.heartRateChart.setXFactor (f1); config.heartRateChart.setYFactor (1);
   }
   config.unitsOption = box.isChecked();
   config.applySettings();
   config.saveSettings (true);
 }
}
