package com.cyratia.stracks;

/**
 * Positive-button handler: resets the layout page given at construction, then calls
 * stopLayoutEdit(true).
 */
class LayoutResetClickListener implements android.content.DialogInterface.OnClickListener {
    final sTracksDialog dialog;
    final int index;

    LayoutResetClickListener(sTracksDialog dialog, int index) {
        this.dialog = dialog;
        this.index = index;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        this.dialog.resetLayout(index);
        this.dialog.stopLayoutEdit(true);
    }
}
