package com.cyratia.stracks;

import android.view.View;

import tasks.BackgroundTask;

class CheckServerVersionListener implements View.OnClickListener
{
 final sTracksAccount account;

 CheckServerVersionListener (sTracksAccount account)
 { this.account = account; }

 /**
  * Asks the update server for its version and shows it under the account, beside this app's.
  */
 public void onClick (View v)
 {
  account.loginMessage2.setText (" ... ");
  new BackgroundTask ()
  {
   @Override
   public void work ()
   {
    final float version = account.updater.getRemoteVersion ();
    account.handler.post (new Runnable ()
    {
     public void run ()
     { account.loginMessage2.setText (account.format ("Server %.2f / App %.2f", version, account.appVersion)); }
    });
   }
  }.start ();
 }
}
