/*
 * Item picker for map layers. The first count items are map types, and the two after them open
 * base map or overlay settings.
 */
package com.cyratia.stracks;

import android.content.Context;

import dialogs.ItemPickerBase;

class MapTypePicker extends ItemPickerBase {
  
  final MapLayerClickListener owner;
  final int count;
  
  MapTypePicker(MapLayerClickListener owner, Context context, int count) {
    super(context);
    this.owner = owner;
    this.count = count;
  }

  @Override
  public void onItemSelected(int index) {
    // For example, with count 5, index 5 opens base map settings, 6 opens overlay settings, and 0
    // to 4 select a map type. Only the map type path dismisses the picker.
    if (index == count)
      owner.layout.openBaseMapSettings();
    else if (index == count + 1)
      owner.layout.openOverlaySettings();
    else {
      // The item's label is used directly as the map type name.
      String mapType = itemLabel(index); 
      owner.layout.setMapType(mapType);
      owner.layout.mapView.invalidate();
      owner.layout.refreshLayout();
      owner.layout.saveLayout();
      owner.layout.setLayoutLocked(true);
      dismiss();
    }      
  }
  
}
