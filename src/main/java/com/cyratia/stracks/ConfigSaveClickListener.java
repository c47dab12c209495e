package com.cyratia.stracks;

import android.widget.CheckBox;
import android.widget.EditText;

class ConfigSaveClickListener implements android.content.DialogInterface.OnClickListener {
    final sTracksConfig config;
    final CheckBox checkBox;
    /**
     * Field order: range, number, percentage, time 1, time 2, time 3.
     */
    final EditText field1, field2, field3, field4, field5, field6;

    ConfigSaveClickListener(sTracksConfig config, CheckBox checkBox,
                     EditText field1, EditText field2, EditText field3,
                     EditText field4, EditText field5, EditText field6) {
        this.config = config;
        this.checkBox = checkBox;
        this.field1 = field1;
        this.field2 = field2;
        this.field3 = field3;
        this.field4 = field4;
        this.field5 = field5;
        this.field6 = field6;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        config.useWatch = checkBox.isChecked();
        String s1 = field1.getText().toString();
        String s2 = field2.getText().toString();
        String s3 = field3.getText().toString();
        String s4 = field4.getText().toString();
        String s5 = field5.getText().toString();
        String s6 = field6.getText().toString();
        // Each entry goes through parseIntOrDefault. Range uses the fixed 180 and the others use
        // their config defaults.
        config.signalRange = config.parseIntOrDefault(s1, 180);
        config.signalNumber = config.parseIntOrDefault(s2, config.defaultSignalNumber);
        config.signalPercentage = config.parseIntOrDefault(s3, config.defaultSignalPercentage);
        config.signalTimes[0] = config.parseIntOrDefault(s4, config.defaultSignalTimes[0]);
        config.signalTimes[1] = config.parseIntOrDefault(s5, config.defaultSignalTimes[1]);
        config.signalTimes[2] = config.parseIntOrDefault(s6, config.defaultSignalTimes[2]);
        // Settings are saved before the dialog is dismissed.
        config.saveSettings(true);
        dialog.dismiss();
    }
}
