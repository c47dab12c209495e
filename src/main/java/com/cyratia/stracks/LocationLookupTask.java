/*
 * Runs a reverse geocode as a background task and passes the joined address lines to the UI
 * thread, where they become the view's text.
 */
package com.cyratia.stracks;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.widget.TextView;

import java.util.List;

import tasks.BackgroundTask;

/**
 * Looks up the address of a waypoint's position and shows it in the waypoint dialog.
 */
class LocationLookupTask extends BackgroundTask
{
 final Context context;
 final double latitude, longitude;
 final TextView view;

 LocationLookupTask (Context context, double latitude, double longitude, TextView view)
 { this.context = context; this.latitude = latitude; this.longitude = longitude; this.view = view; }

 @Override
 public void runTask ()
 {
  try
  {
   // At most one result is asked for. A null or empty list returns without touching the view.
   List<Address> found = new Geocoder (context).getFromLocation (latitude, longitude, 1);
   if (found == null || found.isEmpty ()) return;
   Address a = found.get (0);
   final StringBuilder text = new StringBuilder ();
   // The loop bound is inclusive, so an address whose highest line index is 0 still gives one
   // line. Lines after the first are preceded by a newline.
   for (int i = 0; i <= a.getMaxAddressLineIndex (); i++)
    text.append (i > 0 ? "\n" : "").append (a.getAddressLine (i));
   ((Activity)context).runOnUiThread (new Runnable ()
   { public void run () { view.setText (text); } });
  }
  catch (Exception e)
  { }
 }
}
