package com.cyratia.stracks;

import android.view.View;

class MapZoomInClickListener implements View.OnClickListener
{
 final sTracksLayout layout;
 MapZoomInClickListener (sTracksLayout layout)
 { this.layout = layout; }
 /**
  * The map's zoom + button: one zoom level in (ZoomInClickListener widens the chart pages).
  */
 public void onClick (View v)
 { layout.mapView.setZoom (layout.mapView.getZoom () + 1); }
}
