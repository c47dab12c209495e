package com.cyratia.stracks;

import android.content.DialogInterface;

import dialogs.DialogBuilder;

/**
 * On show, attaches the list's long-click listener. The items and index are kept for
 * ItemLongClickListener, which gets this object.
 */
class DialogShowListener implements DialogInterface.OnShowListener {

  final sTracksDialog dialog;
  final DialogBuilder builder;
  final String[] items;
  final int index;

  DialogShowListener(sTracksDialog activity, DialogBuilder b, String[] i, int j) {
    dialog = activity;
    builder = b;
    items = i;
    index = j;
  }

  public void onShow(DialogInterface dialog2)
  {
    builder.getListView().setOnItemLongClickListener(new ItemLongClickListener(this));
  }
}
