/*
 * Builds and shows a map type picker. Unless all maps are unlocked, the name list is cut back so
 * it ends at a name with a prefix that depends on whether a user name is set. Each kept name gets
 * a color chosen by its prefix, and two fixed entries for the offline and the custom map follow.
 */
package com.cyratia.stracks;

import android.view.View;

class MapLayerClickListener implements View.OnClickListener
	{
	final sTracksLayout layout;
	
	public void onClick(View view)
		{
		int count = maps.ChartModel.mapNames.length;
		
		// Trimming drops names from the end until the last kept one has the wanted prefix; for
		// names P1, Q1, R1 where only P names end the list, count falls from 3 to 1.
		if (!layout.allMapsUnlocked)
			{
			if (layout.userName.equals(""))
				while (maps.ChartModel.mapNames[count - 1].startsWith("OSM") == false)
					count--;
			else
				while (maps.ChartModel.mapNames[count - 1].startsWith("HERE") == false)
					count--;
			}
		
		dialogs.ItemPickerBase picker = new MapTypePicker(this,
				layout, count);
		
		picker.setAnchor(layout.menuAnchor);
		picker.setWidth(layout.dpToPx(180));
		picker.setSelection(0);
		
		for (int n = 0; n < count; n++)
			if (maps.ChartModel.mapNames[n].startsWith("OSM"))
				picker.addItem(
						maps.ChartModel.mapNames[n],
						0, 0xFF0000A0, n);
			else if (maps.ChartModel.mapNames[n].startsWith("GMap"))
				picker.addItem(
						maps.ChartModel.mapNames[n],
						0, 0xFFA00000, n);
			else
				picker.addItem(
						maps.ChartModel.mapNames[n],
						0, 0xFF008000, n);
		// These two items get ids count and count + 1, right after the map names' ids 0 to count -
		// 1.
		picker.addItem("Offline " + layout.offlineMapName,
				0, 0xFF303030, count + 0);
		picker.addItem(layout.customMapName,
				0, 0xFF303030, count + 1);

		picker.setStyle(2131558411);
		picker.show(1, -10);
		}
	
	MapLayerClickListener(sTracksLayout layout)
		{ this.layout = layout; }
	}
