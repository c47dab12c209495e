package com.cyratia.stracks;

class ShowLoadingMessage implements Runnable
{
 final sTracksLayout layout;
 final String message;

 ShowLoadingMessage (sTracksLayout layout, String message)
 { this.layout = layout; this.message = message; }

 /**
  * Tells what is loading, on the UI thread.
  */
 public void run ()
 { layout.showToast (message); }
}
