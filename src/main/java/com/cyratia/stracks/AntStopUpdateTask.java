package com.cyratia.stracks;

import tasks.BackgroundTask;

/**
 * The update on a device whose ANT+ radio must be stopped first: waits 2 s after "ant_stop all",
 * then starts the download (version -1: the developer build, AntStopDevelUpdateTask).
 */
class AntStopUpdateTask extends BackgroundTask
{
 final sTracksAccount account;
 final float version;

 AntStopUpdateTask (sTracksAccount account, float version)
 { this.account = account; this.version = version; }

 @Override
 public void runTask ()
 {
  try { Thread.sleep (2000); } catch (InterruptedException e) { }
  account.updater.startUpdate (true, version);
 }
}
