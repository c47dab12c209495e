/*
 * Background task that logs in through the owner's request. On failure it clears the outer user
 * name and password and sends "logout". On success it stores and saves the given credentials,
 * sends "login" with the user name, and posts a TaskRunnable to the handler.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;

class LoginTask extends tasks.BackgroundTask
{
 final sTracksAccount.LoginOwner owner;
 final String userName;
 final String password;
 final DialogInterface dialog;

 LoginTask (sTracksAccount.LoginOwner owner,
         String userName, String password, DialogInterface dialog)
 { this.owner = owner;
   this.userName = userName;
   this.password = password;
   this.dialog = dialog;
 }

 public void runTask()
 { 
  // Any nonzero result from login counts as a failure.
  if (owner.request.login() != 0)
  {
   owner.outer.userName = "";
   owner.outer.password = "";
   owner.outer.sendCommand ("logout","",null);
  }
  else
  {
   owner.outer.userName = userName;
   owner.outer.password = password;
   owner.outer.saveSettings (true);
   owner.outer.sendCommand ("login",userName,null);
   owner.outer.handler.post (new TaskRunnable (this));
  }
 }
}
