/*
 * Click listener whose onClick does nothing, whichever button is pressed.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;

class EmptyClickListener implements DialogInterface.OnClickListener
{
 EmptyClickListener (sTracksDialog dialog)
 { }

 public void onClick (DialogInterface ifc, int which)
 { }
}
