package com.cyratia.stracks;

import android.view.View;

class ZoomOutClickListener implements View.OnClickListener
{
 final sTracksLayout layout;

 ZoomOutClickListener (sTracksLayout layout)
 { this.layout = layout; }

 /**
  * The map's zoom - button: one zoom level out.
  */
 public void onClick (View v)
 { layout.mapView.setZoom (Math.max (0, layout.mapView.getZoom () - 1)); }
}
