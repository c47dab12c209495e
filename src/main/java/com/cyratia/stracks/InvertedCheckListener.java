/*
 * Stores the inverse of the checkbox in homePositionUnset and saves at once; checking the box, for
 * example, sets homePositionUnset to false.
 */
package com.cyratia.stracks;

import android.widget.CompoundButton;

class InvertedCheckListener implements CompoundButton.OnCheckedChangeListener {
    final sTracksDialog dialog;

    InvertedCheckListener(sTracksDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton box, boolean checked) {
        dialog.homePositionUnset = !checked;
        dialog.saveSettings(true);
    }
}
