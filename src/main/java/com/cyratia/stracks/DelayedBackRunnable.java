package com.cyratia.stracks;

/**
 * A second Back on the splash screen: leaves the app, or only closes the splash when stay is set.
 */
class DelayedBackRunnable implements Runnable
{
 final sTracksActivity activity;
 final boolean stay;

 DelayedBackRunnable (sTracksActivity activity, boolean stay)
 { this.activity = activity; this.stay = stay; }

 public void run ()
 {
  if (stay) activity.splashLayout.setVisibility(android.view.View.GONE);
  else activity.exitApp();
 }
}
