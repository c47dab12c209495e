/*
 * Starts a TimedActionTask whose owner wraps this dialog in a DialogOwner; UiUpdateRunnable casts
 * the owner back to reach the dialog's progress window.
 */
package com.cyratia.stracks;

class TileDownloadClickListener implements android.content.DialogInterface.OnClickListener {
    final sTracksDialog dialog;

    TileDownloadClickListener(sTracksDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        new TimedActionTask(new sTracksDialog.DialogOwner(this.dialog)).start();
    }
}
