/*
 * Handles OK in the profile dialog. It parses the birth date and four numeric fields into config,
 * saves the settings once and closes the dialog.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import dialogs.DialogBuilder;

class ProfileSaveClickListener implements DialogInterface.OnClickListener
{
 final sTracksConfig config;
 final SimpleDateFormat format;
 final EditText birthField, weightField, heightField, heartRateField, maxHeartRateField;
 final DialogBuilder dialog;

 ProfileSaveClickListener (sTracksConfig config, SimpleDateFormat format, EditText birthField,
   EditText weightField, EditText heightField, EditText heartRateField, EditText maxHeartRateField,
   DialogBuilder dialog)
 {
  this.config = config; this.format = format; this.birthField = birthField;
  this.weightField = weightField; this.heightField = heightField;
  this.heartRateField = heartRateField; this.maxHeartRateField = maxHeartRateField;
  this.dialog = dialog;
 }

 /**
  * OK stores the user's data; a field that does not parse keeps its old value.
  */
 public void onClick (DialogInterface ifc, int which)
 {
  // The text must match format. A ParseException leaves dateOfBirth as it was, and the remaining
  // fields are still read.
  try { config.dateOfBirth = format.parse (birthField.getText ().toString ()); }
  catch (ParseException e) { }
  // Each reader gets the current value as its fallback, so an empty weight field keeps the stored
  // weight.
  config.weight = config.readFloat (weightField.getText (), config.weight);
  config.height = config.readFloat (heightField.getText (), config.height);
  config.heartRate = config.readInt (heartRateField.getText (), config.heartRate);
  config.maxHeartRate = config.readInt (maxHeartRateField.getText (), config.maxHeartRate);
  // The save runs only after all five fields have been read, so one call stores them together.
  config.saveSettings (true);
  dialog.dismiss ();
 }
}
