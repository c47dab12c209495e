/*
 * Runnable that, when run, calls display on the dialog builder given at construction.
 */
package com.cyratia.stracks;

class PostDialogRunnable implements Runnable
{
 final dialogs.DialogBuilder dialog;

 PostDialogRunnable (sTracksAccount account, dialogs.DialogBuilder dialog)
 { this.dialog = dialog; }

 public void run()
 { dialog.display(); }
}
