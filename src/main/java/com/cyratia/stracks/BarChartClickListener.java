package com.cyratia.stracks;

import android.view.View;

/**
 * A click on the satellite filter chart shows the next constellation (0 all, 1..6 one system).
 */
class BarChartClickListener implements View.OnClickListener
{
 final sTracksLayout layout;

 BarChartClickListener (sTracksLayout layout)
 { this.layout = layout; }

 public void onClick (View v)
 {
  layout.satelliteFilter = (layout.satelliteFilter + 1) % 7;
  layout.refreshLayout();
 }
}
