package com.cyratia.stracks;

import android.view.View;
import android.widget.EditText;

import dialogs.DialogBuilder;

class NewPasswordClickListener implements View.OnClickListener
{
 final sTracksAccount account;

 NewPasswordClickListener (sTracksAccount account)
 { this.account = account; }

 /**
  * The account dialog's second button: a new password by e-mail. OK hands the address to
  * TimedActionTask (kind 3), which asks the server and confirms.
  */
 public void onClick (View v)
 {
  DialogBuilder d = new DialogBuilder (account, "E-Mail");
  final EditText email = d.newEditText ();
  email.setText (account.accountEmail);
  d.setView (email);
  d.setPositiveButton (account.okLabel, (ifc, which) ->
    new TimedActionTask (new sTracksAccount.AccountOwner (account, email)).start ());
  d.setNegativeButton (account.cancelLabel, null);
  d.showWithKeyboard ();
 }
}
