package com.cyratia.stracks;

import java.io.File;

class WaypointUploadTask extends tasks.BackgroundTask
{
 final File file;
 final sTracksBasic basic;
 final net.AuthRequest account;

 WaypointUploadTask (sTracksBasic basic, net.AuthRequest account, 
      File file)
 {
  this.basic = basic;
  this.account = account;
  this.file = file;
 }

 public void runTask()
 { if (account.login() != 0)
   { basic.showMessage ("Upload Waypoint: "+account.getErrorMessage()); }
   else
   { if (account.upload(new File[]{file})) basic.showMessage (file.getName()+" uploaded.");
     else basic.showMessage ("Upload Waypoint: "+account.getErrorMessage());
   } 
 }
}
