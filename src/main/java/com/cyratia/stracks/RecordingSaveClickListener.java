package com.cyratia.stracks;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.SeekBar;

/**
 * OK of the recording dialog: resets the HRV value, stores auto-start and the auto-lap choice,
 * then applies and saves them.
 */
class RecordingSaveClickListener implements DialogInterface.OnClickListener
{
 final sTracksConfig config;
 final CheckBox autoStartBox;
 final CheckBox minutesBox, kilometersBox;
 final SeekBar minutesBar, kilometersBar;

 RecordingSaveClickListener (sTracksConfig config, CheckBox autoStartBox,
        CheckBox minutesBox, CheckBox kilometersBox,
        SeekBar minutesBar, SeekBar kilometersBar)
 {
  this.config = config;
  this.autoStartBox = autoStartBox;
  this.minutesBox = minutesBox;
  this.kilometersBox = kilometersBox;
  this.minutesBar = minutesBar;
  this.kilometersBar = kilometersBar;
 }

 public void onClick (DialogInterface dialog, int which)
 { config.sendCommand ("ant_reset_hrv",config.format("%d",config.hrvResetValue),null);
   config.autoStart = autoStartBox.isChecked();
   config.lapMode = 0;
   // Mode 0 is the default; if both boxes are checked, the kilometres box wins and gives 2.
   if (minutesBox.isChecked()) config.lapMode = 1;
   if (kilometersBox.isChecked()) config.lapMode = 2;
   config.lapMinutes = minutesBar.getProgress();
   config.lapKilometers = kilometersBar.getProgress();
   config.applySettings();
   // Saved only after applySettings, so the stored values match what was applied.
   config.saveSettings(true);
 }
}
