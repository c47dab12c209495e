/*
 * Click handler that passes 1.5f to the layout's applyZoom, whatever view was clicked.
 */
package com.cyratia.stracks;

import android.view.View;

class ZoomInAltClickListener implements View.OnClickListener
{
 final sTracksLayout layout;

 ZoomInAltClickListener (sTracksLayout layout)
 { this.layout = layout; }

 public void onClick (View v)
 { layout.applyZoom (1.5f); }
}
