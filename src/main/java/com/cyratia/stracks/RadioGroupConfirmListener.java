/*
 * Applies the color scheme chosen in a radio group, then updates the layout, redraws the views,
 * saves the config and closes the dialog.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;
import android.widget.RadioGroup;

class RadioGroupConfirmListener implements DialogInterface.OnClickListener
	{
	final sTracksConfig config;
	final RadioGroup group;

	public void onClick(DialogInterface dialog, int button)
		{
		// Only the button with id 1000 selects the alternate scheme; any other choice, including
		// none (-1), selects the default.
		if (group.getCheckedRadioButtonId() == 1000)
			config.currentScheme = config.alternateScheme;
		else
			config.currentScheme = config.defaultScheme;
		
		config.applyScheme();
		config.updateLayout();

		config.invalidateViews();
		config.writeConfig(true);
		
		dialog.dismiss();
		}
	
	RadioGroupConfirmListener(sTracksConfig config, RadioGroup group)
		{
		this.config = config;
		this.group = group;
		}
	}
