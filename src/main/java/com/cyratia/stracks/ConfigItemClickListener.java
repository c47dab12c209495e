package com.cyratia.stracks;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;

class ConfigItemClickListener implements AdapterView.OnItemClickListener {

  ConfigItemClickListener(sTracksConfig config) {
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
    // The list's adapter must be a HeaderViewListAdapter wrapping an ArrayAdapter of ConfigEntry.
    // Anything else throws ClassCastException.
    HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) parent.getAdapter();
    @SuppressWarnings("unchecked")
    ArrayAdapter<sTracksConfig.ConfigEntry> adapter = 
        (ArrayAdapter<sTracksConfig.ConfigEntry>) headerAdapter.getWrappedAdapter();
    sTracksConfig.ConfigEntry ce = (sTracksConfig.ConfigEntry)adapter.getItem(pos);
    // Each entry carries its own action.
    ce.run();
  }

}
