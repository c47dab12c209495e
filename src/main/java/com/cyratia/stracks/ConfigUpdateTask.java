/*
 * A named config entry whose execute opens the config's update dialog.
 */
package com.cyratia.stracks;

class ConfigUpdateTask extends sTracksConfig.ConfigEntry
{
 final sTracksConfig config;

 ConfigUpdateTask (sTracksConfig config, String name)
 { config.super (name);
   this.config = config;
 }

 public void execute()
 { config.showUpdateDialog(); }
}
