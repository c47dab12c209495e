package com.cyratia.stracks;

import android.view.View;

/**
 * Button handler that asks the track view to refresh.
 */
class MapRefreshClickListener implements View.OnClickListener
	{
	final sTracksLayout layout;
	
	public void onClick(View view)
		{
		layout.trackView.refresh();
		}
	
	MapRefreshClickListener(sTracksLayout layout)
		{ this.layout = layout; }
	}
