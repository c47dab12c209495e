package com.cyratia.stracks;

import android.view.View;

class AttributionClickListener implements View.OnClickListener {

  final sTracksLayout layout;
  
  AttributionClickListener(sTracksLayout layout) {
    this.layout = layout;
  }

  @Override
  public void onClick(View view) {
    if (layout.mapView.showsRainRadar())
      layout.openUrl("https://rainviewer.com");
    else if (layout.mapType.startsWith("OSM"))
      layout.openUrl("https://www.openstreetmap.org/copyright");      
  }

}
