/*
 * Opens the system battery saver settings when a dialog button is pressed, starting the activity
 * from the stored sTracksDialog.
 */
package com.cyratia.stracks;

import android.content.Intent;

class BatterySettingsClickListener implements android.content.DialogInterface.OnClickListener {
    final sTracksDialog dialog;

    BatterySettingsClickListener(sTracksDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        Intent intent = new Intent("android.settings.BATTERY_SAVER_SETTINGS");
        // The this. prefix is required because onClick's own parameter named dialog hides the
        // field.
        this.dialog.startActivity(intent);
    }
}
