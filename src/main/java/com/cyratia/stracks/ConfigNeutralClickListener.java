/*
 * Forwards a dialog button click to the config's onNeutralButton, whichever dialog and button
 * index are reported.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;

class ConfigNeutralClickListener implements DialogInterface.OnClickListener
{
 final sTracksConfig config;

 ConfigNeutralClickListener (sTracksConfig config)
 { this.config = config; }

 public void onClick (DialogInterface dialog, int which)
 { config.onNeutralButton(); }
}
