package com.cyratia.stracks;

class PostDialogRunnable implements Runnable
{
 final dialogs.DialogBuilder task;

 /**
  * The account argument is not stored; run only displays the builder.
  */
 PostDialogRunnable (sTracksAccount task, dialogs.DialogBuilder subTask)
 { this.task = subTask; }

 public void run()
 { task.display(); }
}
