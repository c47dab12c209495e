package com.cyratia.stracks;

import android.view.View;

/**
 * Moves the map to the saved home position, read from Home.wpt off the UI thread.
 */
class HomeSetListener implements View.OnClickListener
{
 final sTracksDialog tracks;

 HomeSetListener (sTracksDialog tracks)
 { this.tracks = tracks; }

 public void onClick (View v)
 { new TimedActionTask(this).start(); }
}
