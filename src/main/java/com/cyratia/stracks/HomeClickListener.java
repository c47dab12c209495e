package com.cyratia.stracks;

import android.view.View;

class HomeClickListener implements View.OnClickListener
{
 final sTracksLayout layout;

 HomeClickListener (sTracksLayout layout)
 { this.layout = layout; }

 /**
  * The map's home button centres the map on the home position.
  */
 public void onClick (View v)
 {
  if (layout.homeLocation == null) layout.showToast ("No Home Position");
  else layout.mapView.setCenter (layout.homeLocation.getLatitude (), layout.homeLocation.getLongitude ());
 }
}
