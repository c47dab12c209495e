package com.cyratia.stracks;

import android.view.View;

import java.util.Timer;

/**
 * The power sensor's calibration button of the ANT+ dialog (AutoZeroButtonListener: auto zero).
 */
class CalibrationButtonListener implements View.OnClickListener
{
 final sTracksDialog dialog;
 String command = "ant_pwr_calibrate";

 CalibrationButtonListener (sTracksDialog dialog, Timer timer)
 { this.dialog = dialog; }

 public void onClick (View v)
 { dialog.sendCommand (command, "", null); }
}
