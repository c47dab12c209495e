/*
 * Whichever dialog button triggers it, ends the dialog by calling terminate with true.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;

class DialogConfirmListener implements DialogInterface.OnClickListener
	{
	final sTracksDialog dialog;
	
	public void onClick(DialogInterface dialogInterface, int button)
		{ dialog.terminate(true); }
	
	DialogConfirmListener(sTracksDialog dialog)
		{ this.dialog = dialog; }
	}
