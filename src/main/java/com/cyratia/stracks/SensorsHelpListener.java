/*
 * Dialog click handler that opens the help page sensors.html through the owning sTracksConfig,
 * whichever button was pressed.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;

class SensorsHelpListener
  implements DialogInterface.OnClickListener
{
  final sTracksConfig config;

  SensorsHelpListener(sTracksConfig activity)
  {
    config = activity;
  }

  public void onClick(DialogInterface dialog, int which) {
    config.showHelp("sensors.html");
  }
}
