package com.cyratia.stracks;

import android.view.View;

/**
 * Moves the map to the saved home position, read from Home.wpt off the UI thread.
 */
class GotoHomeListener implements View.OnClickListener
{
 final sTracksDialog tracks;

 GotoHomeListener (sTracksDialog tracks)
 { this.tracks = tracks; }

 public void onClick (View v)
 { new TimedActionTask(this).start(); }
}
