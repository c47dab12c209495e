package com.cyratia.stracks;

import android.view.View;

/**
 * On click, turns the map back to a bearing of zero through the layout.
 */
class ResetClickListener implements View.OnClickListener
	{
	final sTracksLayout layout;
	
	public void onClick(View view)
		{
		layout.setMapBearing(0.0f);
		}
	
	ResetClickListener(sTracksLayout layout)
		{ this.layout = layout; }
	}
