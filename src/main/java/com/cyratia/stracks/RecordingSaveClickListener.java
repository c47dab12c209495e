package com.cyratia.stracks;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.SeekBar;

/**
 * Applies the HRV dialog's choices to config, then applies and saves them.
 */
class ResetHrvClickListener implements DialogInterface.OnClickListener
{
 final sTracksConfig config;
 final CheckBox enableBox;
 final CheckBox modeOneBox, modeTwoBox;
 final SeekBar seekOne, seekTwo;

 ResetHrvClickListener (sTracksConfig config, CheckBox enableBox,
        CheckBox modeOneBox, CheckBox modeTwoBox,
        SeekBar seekOne, SeekBar seekTwo)
 {
  this.config = config;
  this.enableBox = enableBox;
  this.modeOneBox = modeOneBox;
  this.modeTwoBox = modeTwoBox;
  this.seekOne = seekOne;
  this.seekTwo = seekTwo;
 }

 public void onClick (DialogInterface dlg, int which)
 { config.sendCommand ("ant_reset_hrv",config.format("%d",config.hrvResetValue),null);
   config.autoStart = enableBox.isChecked();
   config.lapMode = 0;
   // Mode 0 is the default; if both boxes are checked, box two wins and gives 2.
   if (modeOneBox.isChecked()) config.lapMode = 1;
   if (modeTwoBox.isChecked()) config.lapMode = 2;
   config.lapMinutes = seekOne.getProgress();
   config.lapKilometers = seekTwo.getProgress();
   config.applySettings();
   // Saved only after applySettings, so the stored values match what was applied.
   config.saveSettings(true);
 }
}
