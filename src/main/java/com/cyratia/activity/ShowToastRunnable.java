/*
 * Runnable that shows the captured text as a long toast through the waypoint list activity's
 * context.
 */
package com.cyratia.activity;

import android.widget.Toast;

class ShowToastRunnable implements Runnable
{
	final WayPointListActivity activity;
	final String text;

	ShowToastRunnable(WayPointListActivity activity, String text) {
		this.activity = activity;
		this.text   = text;
	}

	@Override
	public void run()
	{
		Toast.makeText(activity.context,text,Toast.LENGTH_LONG).show();
	}
}
