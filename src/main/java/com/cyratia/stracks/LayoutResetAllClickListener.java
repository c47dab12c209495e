/*
 * Dialog button handler that resets the layout page given at construction and then ends layout
 * editing.
 */
package com.cyratia.stracks;

class LayoutResetAllClickListener implements android.content.DialogInterface.OnClickListener {
    final sTracksDialog dialog;
    final int index;

    LayoutResetAllClickListener(sTracksDialog dialog, int index) {
        this.dialog = dialog;
        this.index = index;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        // resetAllEnabled reads false during resetLayout and is true afterwards, whatever it was
        // before.
        this.dialog.resetAllEnabled = false;
        this.dialog.resetLayout(index);
        this.dialog.resetAllEnabled = true;
        this.dialog.stopLayoutEdit(true);
    }
}
