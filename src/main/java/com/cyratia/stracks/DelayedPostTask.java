/*
 * Background task that waits 100 ms, then posts a TaskRunnable for itself to the owner's handler.
 * It carries fixed x and y direction values.
 */
package com.cyratia.stracks;

class DelayedPostTask extends tasks.BackgroundTask
{
  final int xDir;
  final int yDir;
  final com.cyratia.stracks.MapGestureListener owner;

  DelayedPostTask (com.cyratia.stracks.MapGestureListener owner,
     int xDir, int yDir)
  { this.owner = owner;
    this.xDir = xDir;
    this.yDir = yDir;
  }

  public void runTask()
  {
   // An interrupt only cuts the wait short, and the post still happens.
   try { Thread.sleep (100); }
   catch (InterruptedException e) { }

   owner.outer.handler.post (new TaskRunnable (this));
  }
 }
