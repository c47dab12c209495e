/*
 * When a page cell's dialog is cancelled, starts a background task that waits about a second and
 * then posts work to the owning cell's handler, and closes the dialog.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener
	{
	final PageCell owner;
	final dialogs.DialogBuilder dialog;
	
	public void onCancel(DialogInterface dialogInterface)
		{
		(new TimedActionTask(this)).start();
		dialog.dismiss();
		}
	
	CancelListener(PageCell owner, dialogs.DialogBuilder dialog)
		{ this.owner = owner; this.dialog = dialog; }
	}
