package com.cyratia.stracks;

import android.content.DialogInterface;

/**
 * Cancel handler that does nothing, so cancelling adds no action.
 */
class EmptyCancelListener implements DialogInterface.OnCancelListener
	{
	public void onCancel(DialogInterface dialog)
		{
		}
	
	EmptyCancelListener(sTracksConfig config)
		{ }
	}
