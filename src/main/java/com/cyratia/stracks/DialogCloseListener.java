/*
 * Button handler that closes the dialog builder it was made with, whichever button is pressed.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;

class DialogCloseListener implements DialogInterface.OnClickListener
	{
	final dialogs.DialogBuilder dialog;
	
	public void onClick(DialogInterface dialogInterface, int button)
		{
		dialog.dismiss();
		}
	
	DialogCloseListener(sTracksConfig config, dialogs.DialogBuilder dialog)
		{ this.dialog = dialog; }
	}
