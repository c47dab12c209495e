/*
 * Handles the ANT+ reset button. With no new ANT devices, ANT starts at once. Otherwise a
 * confirmation dialog offers to restart scanning, with an unchecked "disconnect devices" checkbox
 * that is handed to AntRestartClickListener with the config.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import dialogs.DialogBuilder;

class AntResetDialogListener implements DialogInterface.OnClickListener {

  final sTracksConfig config;
  
  AntResetDialogListener(sTracksConfig config) {
    this.config = config;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    // Zero new devices skips the confirmation entirely.
    if (config.newAntDevices == 0) 
      config.startAnt();
    else {
      DialogBuilder dialog = new DialogBuilder(config, "ANT+  Reset");
      dialog.setMessage("Restart Scanning");
      CheckBox checkBox = dialog.createCheckBox();
      checkBox.setTextSize(18);
      checkBox.setText(" disconnect devices");
      checkBox.setChecked(false);
      // The checkbox sits inside a LinearLayout, and setMargin gives it a margin of 10 within that
      // container.
      LinearLayout base = new LinearLayout(config);
      base.addView(checkBox);
      config.setMargin(checkBox, 10);
      dialog.setView(base);
      dialog.setPositiveButton(config.positiveLabel, 
          new AntRestartClickListener(config, checkBox));
      dialog.setNegativeButton(config.negativeLabel, 
          new EmptyClickListener(config));
      dialog.show();          
    }
  }

}
