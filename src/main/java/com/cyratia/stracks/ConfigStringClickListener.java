/*
 * On a click, passes the string captured at construction to the config's selectValue, whatever
 * item index the dialog reports.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;

class ConfigStringClickListener implements DialogInterface.OnClickListener
{
 final sTracksConfig config;
 final String value;

 ConfigStringClickListener (sTracksConfig config, String value)
 { this.config = config;
   this.value = value; }

 public void onClick (DialogInterface di, int which)
 { config.selectValue (value); }
}
