/*
 * When a list item is picked, stores its value in the owning cell's page field slot, updates the
 * layout and views, and closes the dialog. It then starts a background task that waits about a
 * second and posts work to the cell's handler.
 */
package com.cyratia.stracks;

import android.view.View;
import android.widget.AdapterView;

class ItemSelectListener implements AdapterView.OnItemClickListener
	{
	final PageCell owner;
	final dialogs.DialogBuilder dialog;
	final int[] values;
	
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
		{
		int value = values[position];
		// A negative value changes nothing and leaves the dialog open.
		if (value < 0)
			return;
		
		owner.tracks.pageFields[owner.row][owner.col] = value;
		owner.tracks.updateLayout();
		owner.tracks.invalidateViews();
		
		dialog.dismiss();

		if (value == 43)
			owner.tracks.refreshControls();
		
		(new TimedActionTask(this)).start();
		}
	
	ItemSelectListener(
			PageCell owner,
			int[] values,
			dialogs.DialogBuilder dialog)
		{
		this.owner = owner;
		this.values = values;
		this.dialog = dialog;
		}
	}
