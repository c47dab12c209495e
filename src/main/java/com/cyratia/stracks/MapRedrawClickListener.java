package com.cyratia.stracks;

import android.view.View;

class MapRedrawClickListener implements View.OnClickListener
	{
	final sTracksLayout layout;
	
	public void onClick(View view)
		{
		layout.trackView.redraw();
		}
	
	MapRedrawClickListener(sTracksLayout layout)
		{ this.layout = layout; }
	}
