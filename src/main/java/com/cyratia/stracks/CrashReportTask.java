package com.cyratia.stracks;

import net.AuthRequest;
import tasks.BackgroundTask;

class CrashReportTask extends BackgroundTask
{
 final sTracksBasic basic;
 final AuthRequest request;

 CrashReportTask (sTracksBasic basic, AuthRequest request)
 { this.basic = basic; this.request = request; }

 /**
  * Sends the crash report that is still waiting, and deletes it once it is sent.
  */
 @Override
 public void runTask ()
 {
  if (request.login () == 0 && request.uploadFile (basic.crashReportFile, basic.crashReportFile.getName ()))
   basic.crashReportFile.delete ();
  else basic.log ("crash report: " + request.getErrorMessage ());
 }
}
