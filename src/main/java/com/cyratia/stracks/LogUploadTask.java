package com.cyratia.stracks;

import java.io.File;

import net.AuthRequest;
import tasks.BackgroundTask;

class LogUploadTask extends BackgroundTask
{
 final sTracksTrack track;
 final AuthRequest request;
 final File[] files;
 final String name;

 LogUploadTask (sTracksTrack track, AuthRequest request, File[] files, String name)
 { this.track = track; this.request = request; this.files = files; this.name = name; }

 /**
  * After a track the logs that exist go to the server, one after the other under the track's log
  * name (the server appends logs).
  */
 @Override
 public void runTask ()
 {
  if (request.login () != 0) { track.log ("log upload: " + request.getErrorMessage ()); return; }
  for (File file : files)
   if (file.isFile () && !request.uploadFile (file, name))
    track.log ("log upload: " + request.getErrorMessage ());
 }
}
