/*
 * Copies the sound settings dialog's inputs into sTracksConfig when OK is pressed, then saves the
 * config and closes the dialog. SoundSettingsTask builds it with the checkbox and six text fields
 * that it filled from the same config.
 */
package com.cyratia.stracks;

import android.widget.CheckBox;
import android.widget.EditText;

class ConfigSaveClickListener implements android.content.DialogInterface.OnClickListener {
    final sTracksConfig config;
    final CheckBox watchBox;
    /**
     * The three time fields map in order to signalTimes[0], [1] and [2], so swapping two
     * constructor arguments swaps the stored times.
     */
    final EditText rangeField, numberField, percentageField, time1Field, time2Field, time3Field;

    ConfigSaveClickListener(sTracksConfig config, CheckBox watchBox,
                     EditText rangeField, EditText numberField, EditText percentageField,
                     EditText time1Field, EditText time2Field, EditText time3Field) {
        this.config = config;
        this.watchBox = watchBox;
        this.rangeField = rangeField;
        this.numberField = numberField;
        this.percentageField = percentageField;
        this.time1Field = time1Field;
        this.time2Field = time2Field;
        this.time3Field = time3Field;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        config.useWatch = watchBox.isChecked();
        // Each field's text goes to parseIntOrDefault with a fallback. The range uses a fixed 180,
        // and the other fields use config's matching default fields.
        config.signalRange = config.parseIntOrDefault(rangeField.getText().toString(), 180);
        config.signalNumber = config.parseIntOrDefault(numberField.getText().toString(), config.defaultSignalNumber);
        config.signalPercentage = config.parseIntOrDefault(percentageField.getText().toString(), config.defaultSignalPercentage);
        config.signalTimes[0] = config.parseIntOrDefault(time1Field.getText().toString(), config.defaultSignalTimes[0]);
        config.signalTimes[1] = config.parseIntOrDefault(time2Field.getText().toString(), config.defaultSignalTimes[1]);
        config.signalTimes[2] = config.parseIntOrDefault(time3Field.getText().toString(), config.defaultSignalTimes[2]);
        // Saving comes after every assignment so that the stored settings hold all the new values.
        config.saveSettings(true);
        dialog.dismiss();
    }
}
