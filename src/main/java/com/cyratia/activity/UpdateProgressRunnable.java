/*
 * Runnable that puts a download step's text into the owner's progress dialog and resets its bar to
 * 0.
 */
package com.cyratia.activity;

class UpdateProgressRunnable implements Runnable
{
	final String text;
	final int total;
	final int current;
	final TrackListActivity.TrackDownloadTask owner;

	UpdateProgressRunnable(TrackListActivity.TrackDownloadTask owner, String text, int total, int current)
	{
		this.owner = owner;
		this.text  = text;
		this.total   = total;
		this.current = current;
	}

	@Override
	public void run()
	{
		String message = text;
		// With more than one item the text gets a counter prefix, so current 2, total 5 and
		// "a.gpx" give "2/5   a.gpx". A single item shows the text alone.
		if(total > 1) message = owner.owner.formatLocale("%d/%d   %s",current,total,text);
		owner.owner.progressDialog.setMessage(message);
		owner.owner.progressDialog.setProgress(0);
	}
}
