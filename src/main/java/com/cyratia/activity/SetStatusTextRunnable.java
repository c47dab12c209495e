/*
 * Runnable that, when run, replaces the text of the waypoint list activity's status view with the
 * string captured at construction.
 */
package com.cyratia.activity;

class SetStatusTextRunnable implements Runnable
{
	final WayPointListActivity activity;
	final String text;

	SetStatusTextRunnable(WayPointListActivity activity, String text) {
		this.activity   = activity;
		this.text = text;
	}

	@Override
	public void run() {
		activity.statusView.setText(text);
	}
}
