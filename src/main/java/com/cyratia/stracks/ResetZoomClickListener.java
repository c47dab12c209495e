/*
 * Click handler that passes 0.0f to the layout's applyZoom, whatever view was clicked.
 */
package com.cyratia.stracks;

import android.view.View;

class ResetZoomClickListener implements View.OnClickListener
{
 final sTracksLayout layout;

 ResetZoomClickListener (sTracksLayout layout)
 { this.layout = layout; }

 public void onClick (View v)
 { layout.applyZoom (0.0f); }
}
