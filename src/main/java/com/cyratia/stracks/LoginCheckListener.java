/*
 * Saves the online check box state to the config and, if a user name is stored, sends a login
 * command with it.
 */
package com.cyratia.stracks;

import android.widget.CompoundButton;

class LoginCheckListener implements CompoundButton.OnCheckedChangeListener
	{
	final sTracksConfig config;
	
	public void onCheckedChanged(CompoundButton button, boolean checked)
		{
		config.onlineEnabled = checked;
		config.writeConfig(true);
		
		// With an empty user name no login is sent, but the setting is still saved.
		if (!config.userName.equals(""))
			config.sendCommand("login", config.userName, null);
		}
	
	LoginCheckListener(sTracksConfig config)
		{ this.config = config; }
	}
