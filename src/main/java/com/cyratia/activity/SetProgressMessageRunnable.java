/*
 * Sets up and shows the owning activity's shared progress dialog with a title, message and upload
 * icon; because it is a Runnable, it can be posted so the dialog calls happen on the handler's
 * thread.
 */
package com.cyratia.activity;

class SetProgressMessageRunnable implements Runnable
{
	final TrackListActivity.StravaUploadTask trackListOwner;
	final String title;
	final String message;

	SetProgressMessageRunnable(TrackListActivity.StravaUploadTask owner, String title, String message)
	{
		this.trackListOwner = owner;
		this.title   = title;
		this.message = message;
	}

	@Override
	public void run()
	{
		// The dialog is reached through the task's owner, so the owner's progressDialog must exist
		// before this runs.
		trackListOwner.owner.progressDialog.setProgressStyle(1);
		trackListOwner.owner.progressDialog.setTitle(title);
		trackListOwner.owner.progressDialog.setMessage(message);
		trackListOwner.owner.progressDialog.setCancelable(true);
		trackListOwner.owner.progressDialog.setIcon(trackListOwner.owner.uploadIcon);
		trackListOwner.owner.progressDialog.show();
	}
}
