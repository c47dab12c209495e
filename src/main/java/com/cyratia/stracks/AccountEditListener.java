package com.cyratia.stracks;

import android.view.View;
import android.widget.EditText;

class AccountEditListener implements View.OnClickListener
{
 final EditText field;

 AccountEditListener (sTracksLayout layout, EditText field)
 { this.field = field; }

 /**
  * The edit button beside the account name lets it be changed.
  */
 public void onClick (View v)
 {
  field.setEnabled (true);
  field.setFocusableInTouchMode (true);
  field.requestFocus ();
 }
}
