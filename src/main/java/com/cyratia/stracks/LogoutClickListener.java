/*
 * On click, clears the stored credentials, saves the config, sends a logout command, and resets
 * the button and both text views to the logged-out state.
 */
package com.cyratia.stracks;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

class LogoutClickListener implements View.OnClickListener
	{
	final sTracksConfig config;
	final dialogs.DialogBuilder dialog;
	final Button button;
	final TextView statusView, userNameView;
	
	public void onClick(View view)
		{
		// With a user logged in, clearUser is called and the dialog closed. The steps below
		// always run.
		if (!config.userName.equals(""))
			{
			config.clearUser(config.userName);
			dialog.dismiss();
			}
		
		// These fields are cleared only after clearUser, which gets the old name read above.
		config.userName = "";
		config.password = "";
			
		// The config is saved before the logout command is sent.
		config.writeConfig(true);
		
		config.sendCommand("logout", "", null);
		
		// The button goes back to the login label, so the next press acts as a login.
		button.setText(config.loginLabel);
		button.setTextColor(0xFF008020);

		statusView.setText(config.notLoggedInLabel);
		
		userNameView.setText("");
		}
	
	LogoutClickListener(sTracksConfig config, dialogs.DialogBuilder dialog,
			Button button, TextView statusView, TextView userNameView)
		{
		this.config = config;
		this.dialog = dialog;
		this.button = button;
		this.statusView = statusView;
		this.userNameView = userNameView;
		}
	}
