/*
 * On click, opens the rain radar provider's site when the track view shows rain radar, otherwise a
 * map terms page for map types with the tested prefix; any other map type does nothing.
 */
package com.cyratia.stracks;

import android.view.View;

class HereTermsClickListener implements View.OnClickListener
	{
	final sTracksLayout layout;
	
	public void onClick(View view)
		{
		if (layout.trackView.showsRainRadar())
			layout.openUrl("https://rainviewer.com");
		else if (layout.mapType.startsWith("HERE"))
			layout.openUrl("https://legal.here.com/us-en/terms");
		}
	
	HereTermsClickListener(sTracksLayout layout)
		{ this.layout = layout; }
	}
