package com.cyratia.stracks;

import tasks.BackgroundTask;

class SrtmUpdateTask extends BackgroundTask
{
 final sTracksLayout layout;

 SrtmUpdateTask (sTracksLayout layout)
 { this.layout = layout; }

 /**
  * After a tile was downloaded or deleted the map redraws its SRTM3 tiles.
  */
 @Override
 public void runTask ()
 { layout.mapController.update (); }
}
