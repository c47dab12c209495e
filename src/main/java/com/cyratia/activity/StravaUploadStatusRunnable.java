/*
 * Runnable that moves the owner's shared progress dialog through an upload: mode 0 sets a maximum
 * of 100, a percent format and a progress of 10, and any other mode fills it to 100.
 */
package com.cyratia.activity;

class StravaUploadStatusRunnable implements Runnable
{
    // modes:
    // 0: show upload status
    // otherwise: upload done
	public final int mode;
	final TrackListActivity.StravaUploadTask owner;

	public StravaUploadStatusRunnable(TrackListActivity.StravaUploadTask owner, int mode)
    {
		this.mode  = mode;
		this.owner = owner;
	}

	@Override
	public void run()
	{
        switch(mode)
        {
        case 0:
            owner.owner.progressDialog.setMessage("Strava Upload Status ...");
            owner.owner.progressDialog.setMax(100);
            owner.owner.progressDialog.setProgressFormat("%3d %%");
            owner.owner.progressDialog.setProgress(10);
            break;

        // Every nonzero mode takes this branch, not just 1.
        default:
            owner.owner.progressDialog.setProgress(100);
            break;

        }
	}
}
