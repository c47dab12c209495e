/*
 * List adapter for config entries. It reuses ArrayAdapter's view, recolours it for the config's
 * colour mode, and marks the selected entry in red.
 */
package com.cyratia.stracks;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class ConfigEntryAdapter extends ArrayAdapter<sTracksConfig.ConfigEntry> {

  final sTracksConfig config;
  
  ConfigEntryAdapter(sTracksConfig config, Context context, 
    int textViewResourceId, List<sTracksConfig.ConfigEntry> objects) 
  {
    super(context, textViewResourceId, objects);
    this.config = config;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // The cast requires textViewResourceId to name a layout whose root is a TextView.
    TextView view = (TextView)super.getView(position,  convertView,  
        parent);
    
    // Only mode 0 sets a background: black, with light text. The other modes change only the text
    // colour: darker grey for 2 and 4, light grey for the rest.
    if (config.colorMode == 0)  {
      view.setBackgroundColor(0xff000000);
      view.setTextColor(0xffdddddd);        
    }
    else {
      if (config.colorMode == 2)
        view.setTextColor(0xff333333); 
      else if  (config.colorMode == 4)
        view.setTextColor(0xff555555); 
      else
        view.setTextColor(0xffcccccc); 
    }
    
    sTracksConfig.ConfigEntry e = getItem(position);
    // This runs after the mode colours, so it overrides them. For example, in mode 2 the selected
    // row turns from 0xff333333 to 0xffc00000.
    if (e.name.equals(config.selectedName)) 
      view.setTextColor(0xffc00000);
        
    return view;
  }

}
