package com.cyratia.stracks;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;

/**
 * The sensor button of the ANT+ dialog, here for cadence (HeartRate- and PowerButtonListener for
 * the others): connected, it disconnects; scanning with devices found, it connects the saved device
 * or else the first found; otherwise it starts a scan.
 */
class CadenceButtonListener implements View.OnClickListener
{
 final sTracksDialog dialog;
 final TextView stateText;
 String kind = "cadence";

 CadenceButtonListener (sTracksDialog dialog, Timer timer, TextView stateText)
 { this.dialog = dialog; this.stateText = stateText; }

 int state () { return dialog.cadState; }
 ArrayList<String> devices () { return dialog.cadDevices; }
 String savedId () { return dialog.cadDeviceId; }

 public void onClick (View v)
 {
  if (state () == 2)
   dialog.sendCommand ("ant_disconnect", kind, null);
  else if (state () == 1 && !devices ().isEmpty ())
   dialog.sendCommand ("ant_connect", kind, devices ().contains (savedId ()) ? savedId () : devices ().get (0));
  else
  {
   dialog.sendCommand ("ant_start", kind, null);
   stateText.setText ("scanning ...");
  }
 }
}
