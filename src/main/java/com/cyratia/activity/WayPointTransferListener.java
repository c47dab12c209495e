/*
 * HTTP client subclass whose transfer callbacks turn byte counts into PercentRunnable posts on the
 * activity's handler, with mode 0 for the total and mode 1 for progress.
 */
package com.cyratia.activity;

class WayPointTransferListener extends net.HttpClient
{
	final dialogs.BusyDialog progressDialog;
	final WayPointListActivity activity;
	int lastPercent = 0;

	WayPointTransferListener(WayPointListActivity activity, dialogs.BusyDialog progressDialog) {
		this.activity   = activity;
		this.progressDialog  = progressDialog;
	}

	@Override
	public void onTotalBytes(int bytes) {
		int percent = bytes/10;
		WayPointListActivity.logMessage(activity,"total bytes: "+bytes);
		activity.handler.post(new PercentRunnable(this,percent,0));
	}

	@Override
	public void onProgress(int bytes, int total)
	{
		int percent = bytes/10;
		// Skips the post when the value is unchanged since the last one: bytes 25 and then 29 both
		// give 2, so only the first posts.
		if (percent == lastPercent) return;
		activity.handler.post(new PercentRunnable(this,percent,1));
		lastPercent = percent;
	}
}
