/*
 * Click handler that passes 0 to the layout's applyZoom, whatever view was clicked.
 */
package com.cyratia.stracks;

import android.view.View;

class ZeroZoomClickListener implements View.OnClickListener
{
 final sTracksLayout layout;

 ZeroZoomClickListener (sTracksLayout layout)
 { this.layout = layout; }

 public void onClick (View v)
 { layout.applyZoom (0); }
}
