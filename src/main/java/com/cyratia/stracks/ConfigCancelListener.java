/*
 * Clears the config's pending dialog reference when a dialog is cancelled.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;

class ConfigCancelListener implements DialogInterface.OnCancelListener
	{
	final sTracksConfig config;
	
	public void onCancel(DialogInterface dialog)
		{ config.pendingDialog = null; }
	
	ConfigCancelListener(sTracksConfig config)
		{ this.config = config; }
	}
