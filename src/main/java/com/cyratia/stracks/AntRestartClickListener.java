/*
 * Sends an "ant_restart" command when the dialog is confirmed. If the check box is ticked, it
 * first clears the heart rate, power and cadence IDs and names and the three sensor slots, saves
 * the settings, and sends "disconnect" as the argument. Otherwise it sends an empty argument.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;
import android.widget.CheckBox;

class AntRestartClickListener implements DialogInterface.OnClickListener
{
 final sTracksDialog dialog;
 final CheckBox box;

 AntRestartClickListener (sTracksDialog dialog, CheckBox box)
 { this.dialog = dialog; this.box = box; }

 public void onClick (DialogInterface ifc, int which)
 { if (box.isChecked())
   { // The saved sensors go too, so a restart connects none.
     dialog.hrDeviceId = dialog.heartrateSensorName = "";
     dialog.pwrDeviceId = dialog.powerSensorName = "";
     dialog.cadDeviceId = dialog.cadenceSensorName = "";
     dialog.firstSensor = null;
     dialog.secondSensor = null;
     dialog.thirdSensor = null;
     dialog.saveSettings (true);
     // The settings are saved before the command is sent, so the stored sensors are already
     // cleared when the restart is requested.
     dialog.sendCommand ("ant_restart","disconnect",null);
   }
   else dialog.sendCommand ("ant_restart","",null);
 }
}
