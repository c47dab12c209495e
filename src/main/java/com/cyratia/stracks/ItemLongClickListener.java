package com.cyratia.stracks;

import android.view.View;
import android.widget.AdapterView;

import dialogs.DialogBuilder;

/**
 * A long press on an entry of a tag list asks whether to remove that tag.
 */
class ItemLongClickListener implements AdapterView.OnItemLongClickListener
{
 final DialogShowListener owner;

 ItemLongClickListener (DialogShowListener owner)
 { this.owner = owner; }

 public boolean onItemLongClick (AdapterView<?> parent, View view, int position, long id)
 {
  String tag = owner.items[position];
  DialogBuilder b = new DialogBuilder(owner.dialog, tag);
  b.setMessage("Remove ?");
  b.setPositiveButton(owner.dialog.okLabel, new RemoveTagClickListener(owner.dialog, owner.index, tag));
  b.setNegativeButton(owner.dialog.cancelLabel, null);
  b.show();
  return true;
 }
}
