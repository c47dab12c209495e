/*
 * Moves the layout's altitude profile one step on each click and then rebuilds the layout.
 */
package com.cyratia.stracks;

import android.view.View;

class CycleClickListener implements View.OnClickListener
	{
	final sTracksLayout layout;
	
	public void onClick(View view)
		{
		// cycles through -1, 0, 1, 2
		if (++layout.altitudeProfile == 3)
			layout.altitudeProfile = -1;
		
		// The layout is updated after the wrap check, so it sees only -1 to 2 when the value
		// started in that range.
		layout.updateLayout();
		}
	
	CycleClickListener(sTracksLayout layout)
		{ this.layout = layout; }
	}
