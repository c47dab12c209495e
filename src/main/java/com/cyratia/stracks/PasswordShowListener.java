/*
 * Toggles a text field between hidden and visible password input on each tap.
 */
package com.cyratia.stracks;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

class PasswordShowListener implements View.OnClickListener
{
 static final int HIDDEN = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
 final EditText field;

 PasswordShowListener (sTracksLayout layout, EditText field)
 { this.field = field; }

 /**
  * The key button shows the typed password, or hides it again.
  */
 public void onClick (View v)
 {
  // Any input type other than the exact hidden combination turns into hidden, so a field that
  // starts in another type is hidden on the first tap.
  field.setInputType (field.getInputType () == HIDDEN
    ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : HIDDEN);
  // The cursor goes to the end of the text.
  field.setSelection (field.length ());
 }
}
