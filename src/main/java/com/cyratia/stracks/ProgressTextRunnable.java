/*
 * Runnable that sets a progress bar value and a status text together, either on a TrackRecorder
 * (mode 0) or on a TrackLoadProgress (mode 1). The constructor fixes the mode, and with it the
 * cast that run makes. TrackRecorder posts these through its track's handler.
 */
package com.cyratia.stracks;

class ProgressTextRunnable implements Runnable
{
 public final int mode;
 final Object target;
 final int progress;
 final String text;

 public ProgressTextRunnable (TrackLoadProgress holder, int progress, String text) 
 { this.mode = 1; this.target = holder;
   this.progress = progress; this.text = text; }

 public ProgressTextRunnable (TrackRecorder recorder, int progress, String text) 
 { this.mode = 0; this.target = recorder;
   this.progress = progress; this.text = text; }

 public void run()
 { switch (mode)
   { case 0:
     { ((TrackRecorder)target).progressBar.setProgress (progress);
       ((TrackRecorder)target).label.setText (text);
       // Without this break, the recorder case would fall into the TrackLoadProgress casts and
       // throw.
       break;
     }
     // Any mode other than 0 is treated as a TrackLoadProgress.
     default:
     { ((TrackLoadProgress)target).progressBar.setProgress (progress);
       ((TrackLoadProgress)target).statusView.setText (text);
     }
   }
 } 
}
