package com.cyratia.stracks;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import dialogs.DialogBuilder;

class WaypointPhotoTouchListener implements View.OnTouchListener
{
 final WaypointPhotoListener photo;

 WaypointPhotoTouchListener (sTracksActivity activity, EditText nameText, DialogBuilder dialog)
 { photo = new WaypointPhotoListener (activity, nameText, dialog); }

 /**
  * A tap on the waypoint's photo takes a new one, as the "Foto" button does.
  */
 public boolean onTouch (View v, MotionEvent event)
 {
  if (event.getAction () == MotionEvent.ACTION_UP) photo.onClick (null, 0);
  return true;
 }
}
