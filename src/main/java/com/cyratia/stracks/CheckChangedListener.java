/*
 * Reacts to any change of a check box by posting a TaskRunnable for itself to the UI thread of the
 * list owner's outer object. The new checked state is not passed on.
 */
package com.cyratia.stracks;

import android.widget.CompoundButton;

class CheckChangedListener implements CompoundButton.OnCheckedChangeListener
{
 final ViewUpdateRunnable host;

 CheckChangedListener (ViewUpdateRunnable host)
 { this.host = host; }

 public void onCheckedChanged (CompoundButton box, boolean state)
 {
  // The host's target must be a CheckListOwner, or this cast throws.
  final sTracksDialog.CheckListOwner owner = (sTracksDialog.CheckListOwner)host.target;

  owner.outer.runOnUiThread (new TaskRunnable (this));
 }
}
