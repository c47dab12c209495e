package com.cyratia.stracks;

import android.view.View;

class WeatherClickListener implements View.OnClickListener
{
 final sTracksLayout layout;

 WeatherClickListener (sTracksLayout layout)
 { this.layout = layout; }

 /**
  * The map's weather button switches the rain-radar layer on or off.
  */
 public void onClick (View v)
 {
  layout.mapView.setRainRadar (!layout.mapView.showsRainRadar ());
  layout.mapView.refresh ();
 }
}
