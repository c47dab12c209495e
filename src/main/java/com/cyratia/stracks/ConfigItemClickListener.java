/*
 * Runs the action of the tapped config entry. The config passed to the constructor is not stored.
 */
package com.cyratia.stracks;

import android.view.View;
import android.widget.AdapterView;

class ConfigItemClickListener implements AdapterView.OnItemClickListener {

  ConfigItemClickListener(sTracksConfig config) {
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
    sTracksConfig.ConfigEntry ce = (sTracksConfig.ConfigEntry) parent.getItemAtPosition(pos);
    ce.run();
  }

}
