/*
 * Power-meter variant of CadenceButtonListener: it sets its kind to "power" and supplies the
 * dialog's power state, device list and saved device id.
 */
package com.cyratia.stracks;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;

class PowerButtonListener extends CadenceButtonListener
{
 PowerButtonListener (sTracksDialog dialog, Timer timer, TextView stateText)
 { super (dialog, timer, stateText); kind = "power"; }

 int state () { return dialog.pwrState; }
 ArrayList<String> devices () { return dialog.pwrDevices; }
 String savedId () { return dialog.pwrDeviceId; }
}
