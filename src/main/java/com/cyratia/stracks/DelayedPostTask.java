package com.cyratia.stracks;

/**
 * Waits 100 ms off the UI thread, then posts a follow-up to the handler.
 */
class DelayedPostTask extends tasks.BackgroundTask
{
  final int startIndex;
  final int endIndex;
  final com.cyratia.stracks.MapGestureListener owner;

  DelayedPostTask (com.cyratia.stracks.MapGestureListener owner,
     int startIndex, int endIndex)
  { this.owner = owner;
    this.startIndex = startIndex;
    this.endIndex = endIndex;
  }

  public void runTask()
  {
   try { Thread.sleep (100); }
   catch (InterruptedException e) { }

   owner.outer.handler.post (new TaskRunnable (this));
  }
 }
