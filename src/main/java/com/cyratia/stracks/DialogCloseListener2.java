package com.cyratia.stracks;

import android.content.DialogInterface;

import dialogs.DialogBuilder;

/**
 * Commits the builder's values before dismissing. The activity argument is not stored.
 */
class DialogCloseListener2 implements DialogInterface.OnClickListener {

  final DialogBuilder dialog;

  DialogCloseListener2(sTracksConfig activity, DialogBuilder d) {
    dialog = d;
  }

  public void onClick(DialogInterface dialog2, int which) {
    dialog.commit();

    dialog.dismiss();
  }
}
