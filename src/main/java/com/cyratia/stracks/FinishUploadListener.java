package com.cyratia.stracks;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

class FinishUploadListener implements DialogInterface.OnClickListener
{
 final sTracksLayout layout;
 final CheckBox serverBox, stravaBox;
 final EditText accountField, passwordField, nameField, weightField;

 FinishUploadListener (sTracksLayout layout, CheckBox serverBox, CheckBox stravaBox,
   EditText accountField, EditText passwordField, EditText nameField, EditText weightField)
 {
  this.layout = layout; this.serverBox = serverBox; this.stravaBox = stravaBox;
  this.accountField = accountField; this.passwordField = passwordField;
  this.nameField = nameField; this.weightField = weightField;
 }

 /**
  * Yes on the finish form: the weight and account are kept, and the track is finished with its
  * notes; the action says where it goes (1 the server, 2 Strava, 3 both).
  */
 public void onClick (DialogInterface ifc, int which)
 {
  layout.weight = layout.readFloat (weightField.getText (), layout.weight);
  layout.accountName = accountField.getText ().toString ().trim ();
  if (passwordField.length () > 0) layout.password = passwordField.getText ().toString ();
  int action = (serverBox.isChecked () ? 1 : 0) + (stravaBox.isChecked () ? 2 : 0);
  layout.finishTrack (action, nameField.getText ().toString (), null);
 }
}
