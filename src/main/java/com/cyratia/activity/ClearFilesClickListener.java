/*
 * On click, deletes every plain file directly inside dir and leaves subdirectories alone, then
 * refreshes the waypoint list so it shows what is left in the folder.
 */
package com.cyratia.activity;

import android.content.DialogInterface;

import java.io.File;

class ClearFilesClickListener implements DialogInterface.OnClickListener {

	ClearFilesClickListener(WayPointListActivity activity, File dir) {
		this.activity = activity;
		this.dir = dir;
	}
    
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		File files[] = dir.listFiles();
		
		for (int i = 0; i < files.length; i++)
			if (files[i].isFile())
				files[i].delete();

		activity.refreshList();
	}

	final WayPointListActivity activity;
	final File dir;
}
