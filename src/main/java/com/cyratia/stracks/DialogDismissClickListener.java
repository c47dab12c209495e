/*
 * On a click, first lets the owner's outer object run its OK handling, then dismisses the dialog
 * that reported the click.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;

class DialogDismissClickListener implements DialogInterface.OnClickListener
{
 final sTracksDialog.DialogOwner owner;

 DialogDismissClickListener (sTracksDialog.DialogOwner owner)
 { this.owner = owner; }

 public void onClick (DialogInterface dialog, int which)
 {
  owner.outer.handleDialogOk();
  dialog.dismiss();
 }
}
