/*
 * Clears the config's current dialog reference whenever the dialog it listens to is dismissed.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;

class ConfigDismissListener implements DialogInterface.OnDismissListener
	{
	final sTracksConfig config;
	
	public void onDismiss(DialogInterface dialog)
		{
		config.currentDialog = null;
		}
	
	ConfigDismissListener(sTracksConfig config)
		{ this.config = config; }
	}
