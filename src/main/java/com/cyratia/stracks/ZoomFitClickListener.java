package com.cyratia.stracks;

import android.view.View;

class ZoomFitClickListener implements View.OnClickListener
{
 final sTracksLayout layout;

 ZoomFitClickListener (sTracksLayout layout)
 { this.layout = layout; }

 /**
  * The map's zoom-to-fit button: zooms and centres the map on the course, else on the recorded track.
  */
 public void onClick (View v)
 { layout.mapView.showCourse (); }
}
