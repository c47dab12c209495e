package com.cyratia.stracks;

import android.location.Location;

import java.io.File;

import geo.LocationCorrector;

/**
 * Fetches the SRTM3 tile that is tapped on the map in SRTM mode, logging to the main screen.
 */
class SrtmDownloader extends LocationCorrector
{
 final sTracksLayout layout;

 SrtmDownloader (sTracksLayout layout, File dir, Location location, String server)
 {
  super (dir, location, server);
  this.layout = layout;
 }

 @Override
 public void logMessage (String text)
 { layout.log (text); }
}
