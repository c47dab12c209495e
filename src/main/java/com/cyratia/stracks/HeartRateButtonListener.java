/*
 * Heart-rate variant of CadenceButtonListener: it sets its kind to "hrate" and supplies the
 * dialog's heart-rate state, device list and saved device id.
 */
package com.cyratia.stracks;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;

class HeartRateButtonListener extends CadenceButtonListener
{
 HeartRateButtonListener (sTracksDialog dialog, Timer timer, TextView stateText)
 { super (dialog, timer, stateText); kind = "hrate"; }

 int state () { return dialog.hrState; }
 ArrayList<String> devices () { return dialog.hrDevices; }
 String savedId () { return dialog.hrDeviceId; }
}
