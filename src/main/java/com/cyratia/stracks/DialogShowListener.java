/*
 * When the dialog is shown, attaches an ItemLongClickListener built from this object to the
 * builder's list view; the dialog, items and index are only stored here, and reach that listener
 * through the reference it is given.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;

import dialogs.DialogBuilder;

class DialogShowListener implements DialogInterface.OnShowListener {

  final sTracksDialog dialog;
  final DialogBuilder builder;
  final String[] items;
  final int index;

  DialogShowListener(sTracksDialog dialog, DialogBuilder builder, String[] items, int index) {
    this.dialog = dialog;
    this.builder = builder;
    this.items = items;
    this.index = index;
  }

  public void onShow(DialogInterface dialogInterface)
  {
    builder.getListView().setOnItemLongClickListener(new ItemLongClickListener(this));
  }
}
