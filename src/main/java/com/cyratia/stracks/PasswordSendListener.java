package com.cyratia.stracks;

import android.content.DialogInterface;

import net.AuthRequest;

class PasswordSendListener implements DialogInterface.OnClickListener
{
 final sTracksAccount account;
 final AuthRequest request;

 PasswordSendListener (sTracksAccount account, AuthRequest request)
 { this.account = account; this.request = request; }

 /**
  * OK on the password-reset prompt sends the request on a background thread (TimedActionTask kind 2).
  */
 public void onClick (DialogInterface ifc, int which)
 { new TimedActionTask (this).start (); }
}
