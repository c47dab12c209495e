package com.cyratia.stracks;

import android.content.DialogInterface;

import dialogs.DialogBuilder;

/**
 * Closes the keyboard of the dialog's fields, then the dialog. The activity argument is not stored.
 */
class DialogKeyboardCloseListener implements DialogInterface.OnClickListener {

  final DialogBuilder dialog;

  DialogKeyboardCloseListener(sTracksConfig activity, DialogBuilder d) {
    dialog = d;
  }

  public void onClick(DialogInterface dialogInterface, int which) {
    dialog.commit();

    dialog.dismiss();
  }
}
