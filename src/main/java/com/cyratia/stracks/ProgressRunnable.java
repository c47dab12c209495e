/*
 * Runnable that sets a progress value on one of two targets, chosen by the constructor. Mode 0
 * updates the activity's progress bar through a ProgressOwner, and mode 1 updates a download
 * listener's progress window.
 */
package com.cyratia.stracks;

class ProgressRunnable implements Runnable
{
 public final int mode;
 /**
  * Target is typed as Object so one field can hold either kind. Because mode is final and set
  * alongside it, the cast in run matches the constructor used.
  */
 final Object target;
 final int progress;

 public ProgressRunnable (sTracksActivity.ProgressOwner owner, int progress) 
 { this.mode = 0; this.target = owner;
   this.progress = progress; }

 public ProgressRunnable (DownloadProgressListener holder, int progress) 
 { this.mode = 1; this.target = holder;
   this.progress = progress; }

 public void run()
 { switch (mode)
   { case 0:
     { ((sTracksActivity.ProgressOwner)target).outer.progressBar.setProgress (progress); break; }
     // Any other mode forwards the value to the download's progress window.
     default:
     { ((DownloadProgressListener)target).window.setProgress (progress);
     }
   }
 } 
}
