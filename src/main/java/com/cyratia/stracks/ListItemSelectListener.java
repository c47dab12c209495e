/*
 * Writes the picked list entry into the target text field and closes the list dialog.
 */
package com.cyratia.stracks;

import android.widget.EditText;

class ListItemSelectListener implements android.content.DialogInterface.OnClickListener {
    final EditText target;
    final String[] items;

    ListItemSelectListener(sTracksDialog dialog, EditText target, String[] items) {
        this.target = target;
        this.items = items;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        // The which argument indexes items, so items must match the list the dialog shows.
        target.setText(items[which]);
        dialog.dismiss();
    }
}
