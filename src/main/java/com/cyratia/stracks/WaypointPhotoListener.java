/*
 * Opens the camera for a waypoint photo. Any click hands the image-capture intent to the activity,
 * whatever button or dialog fired it, so the touch listener can call it with null and 0.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.EditText;

import dialogs.DialogBuilder;

class WaypointPhotoListener implements DialogInterface.OnClickListener
{
 final sTracksActivity activity;
 final EditText nameText;
 final DialogBuilder dialog;

 WaypointPhotoListener (sTracksActivity activity, EditText nameText, DialogBuilder dialog)
 { this.activity = activity; this.nameText = nameText; this.dialog = dialog; }

 /**
  * "Foto" takes a picture for the waypoint; the camera's result comes back as request 9000.
  */
 public void onClick (DialogInterface ifc, int which)
 { activity.startActivityForResult (new Intent (MediaStore.ACTION_IMAGE_CAPTURE), 9000); }
}
