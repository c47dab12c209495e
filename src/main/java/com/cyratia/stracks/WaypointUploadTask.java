package com.cyratia.stracks;

import java.io.File;

class WaypointUploadTask extends tasks.BackgroundTask
{
 final File file;
 final sTracksBasic basic;
 final net.AuthRequest request;

 WaypointUploadTask (sTracksBasic basic, net.AuthRequest request, 
      File file)
 {
  this.basic = basic;
  this.request = request;
  this.file = file;
 }

 public void runTask()
 { if (request.login() != 0)
   { basic.showMessage ("Upload Waypoint: "+request.getErrorMessage()); }
   else
   { if (request.upload(new File[]{file})) basic.showMessage (file.getName()+" uploaded.");
     else basic.showMessage ("Upload Waypoint: "+request.getErrorMessage());
   } 
 }
}
