package com.cyratia.stracks;

import java.util.Timer;

/**
 * A calibration button that sends ant_pwr_auto_zero instead of the calibrate command.
 */
class AutoZeroButtonListener extends CalibrationButtonListener
{
 AutoZeroButtonListener (sTracksDialog dialog, Timer timer)
 { super (dialog, timer); command = "ant_pwr_auto_zero"; }
}
