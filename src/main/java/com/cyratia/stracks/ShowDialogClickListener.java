package com.cyratia.stracks;

class ShowDialogClickListener implements android.content.DialogInterface.OnClickListener {
    final sTracksDialog dialog;

    ShowDialogClickListener(sTracksDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        // The work is handed to a new TimedActionTask through start().
        new TimedActionTask(new sTracksDialog.DialogOwner(this.dialog)).start();
    }
}
