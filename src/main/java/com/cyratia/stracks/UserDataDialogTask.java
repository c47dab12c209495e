/*
 * Builds and shows the user data dialog with five rows: date of birth, height, weight, heart rate
 * and maximum heart rate. Each row has a label and an editable field at the same text size, and
 * the fields are filled from the config. OK passes the date formatter and the five fields to a
 * save listener, cancel goes through a keyboard close listener, and closing the dialog clears the
 * config's current dialog.
 */
package com.cyratia.stracks;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;

class UserDataDialogTask extends sTracksConfig.ConfigEntry
	{
	final sTracksConfig config;
	
	UserDataDialogTask(sTracksConfig c, String label)
		{ c.super(label); config = c; }
	
	@Override
	public void run()
		{
		dialogs.DialogBuilder dialog = new dialogs.DialogBuilder(config, config.userDataTitle);
		dialog.setStyle(2131558411);
		config.setHelpPage(dialog, "user_data.html");
		View view = dialog.setLayout(R.layout.profile);
		
		// The same formatter fills the date field and is passed to the save listener, so the date
		// is shown and read back with one pattern: two-digit day and month, then a four-digit
		// year, separated by dots.
		SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy");
		
		TextView title = view.findViewById(R.id.profile_label_39);
		title.setTextSize(19.0F);
		title.setText(config.dateOfBirthLabel);
		EditText field = view.findViewById(R.id.profile_field_39);
		field.setTextSize(19.0F);
		field.setText(fmt.format(config.dateOfBirth));

		title = view.findViewById(R.id.profile_label_170);
		title.setTextSize(19.0F);
		title.setText(config.heightLabel);
		field = view.findViewById(R.id.profile_field_170);
		field.setTextSize(19.0F);
		// Height and weight are shown with one decimal, so 180 appears as 180.0; the two heart
		// rates are shown as whole numbers.
		field.setText(config.format("%.1f", config.height));
		
		title = view.findViewById(R.id.profile_label_70);
		title.setTextSize(19.0F);
		title.setText(config.weightLabel);
		field = view.findViewById(R.id.profile_field_70);
		field.setTextSize(19.0F);
		field.setText(config.format("%.1f", config.weight));
		
		title = view.findViewById(R.id.profile_label_120);
		title.setTextSize(19.0F);
		title.setText(config.heartRateLabel);
		field = view.findViewById(R.id.profile_field_120);
		field.setTextSize(19.0F);
		field.setText(config.format("%d", config.heartRate));
		
		title = view.findViewById(R.id.profile_label_200);
		title.setTextSize(19.0F);
		title.setText(config.maxHeartRateLabel);
		field = view.findViewById(R.id.profile_field_200);
		field.setTextSize(19.0F);
		field.setText(config.format("%d", config.maxHeartRate));
		
		// The fields are looked up again by id in the order birth, weight, height, heart rate,
		// maximum, so weight comes before height here, unlike the display order.
		dialog.setPositiveButton(config.okLabel, new ProfileSaveClickListener(config, fmt,
				view.findViewById(R.id.profile_field_39),
				view.findViewById(R.id.profile_field_70),
				view.findViewById(R.id.profile_field_170),
				view.findViewById(R.id.profile_field_120),
				view.findViewById(R.id.profile_field_200),
				dialog));
		dialog.setNegativeButton(config.cancelLabel, new DialogKeyboardCloseListener(config, dialog));
		
		dialog.setDismissListener(new ConfigDismissListener(config));
		
		dialog.show();
		}
	}
