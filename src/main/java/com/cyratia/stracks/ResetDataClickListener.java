/*
 * Applies the checked choices of a reset dialog to sTracksConfig; each box acts on its own, and
 * several may be checked at once.
 */
package com.cyratia.stracks;

import android.widget.CheckBox;

import java.io.File;

class ResetDataClickListener implements android.content.DialogInterface.OnClickListener {
    final sTracksConfig config;
    final CheckBox resetAllBox, settingsBox, unitsBox, homeBox, startBox;

    ResetDataClickListener(sTracksConfig config, CheckBox resetAll, CheckBox settings, CheckBox units, CheckBox home, CheckBox start) {
        this.config = config;
        resetAllBox = resetAll;
        settingsBox = settings;
        unitsBox = units;
        homeBox = home;
        startBox = start;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        // The resets run in a fixed order: all, then settings, units, home position and start.
        if (resetAllBox.isChecked()) config.resetAll();
        if (settingsBox.isChecked()) config.resetSettings();
        if (unitsBox.isChecked()) config.resetUnits();
        // Clearing the home position drops the in-memory location, marks it unset and deletes
        // Home.wpt from the waypoint directory if that file exists.
        if (homeBox.isChecked()) {
            config.log("");
            config.log("reset home position");
            config.homeLocation = null;
            config.homePositionUnset = true;
            File homeFile = new File(config.waypointDir, "Home.wpt");
            if (homeFile.exists()) homeFile.delete();
        }
        if (startBox.isChecked()) config.resetStart(0);
        // These three calls run even when no box is checked.
        config.updateSettings();
        config.saveSettings(true);
        config.refreshViews();
    }
}
