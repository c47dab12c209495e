/*
 * Cycles the layout's sensor mode on each tap: 0 (Fixed) to 1 (Navigation) to 2 (Compass) and back
 * to 0. Each step shows the new mode's name.
 */
package com.cyratia.stracks;

import android.view.View;

class ViewModeClickListener implements View.OnClickListener {

  final sTracksLayout layout;
  
  ViewModeClickListener(sTracksLayout layout) {
    this.layout = layout;
  }
  

  @Override
  public void onClick(View view) {
    if (layout.sensorMode == 0) {
      layout.showMessage("Navigation View");
      layout.setSensorMode(1);
    }
    else if (layout.sensorMode == 1) {
      layout.showMessage("Compass View");
      layout.setSensorMode(2);
    }
    else {
      layout.showMessage("Fixed View");
      layout.setSensorMode(0);
    }        
  }

}
