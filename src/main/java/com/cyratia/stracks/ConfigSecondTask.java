/*
 * A named config entry whose execute opens the config's second dialog.
 */
package com.cyratia.stracks;

class ConfigSecondTask extends sTracksConfig.ConfigEntry
{
 final sTracksConfig config;

 ConfigSecondTask (sTracksConfig config, String name)
 { config.super (name);
   this.config = config;
 }

 public void execute()
 { config.showSecondDialog(); }
}
