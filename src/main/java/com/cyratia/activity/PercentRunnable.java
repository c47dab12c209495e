package com.cyratia.activity;

/**
 * Shows a waypoint transfer's progress in its dialog on the UI thread: mode 0 the total, which
 * comes at the end of the transfer and so fills the bar, mode 1 the progress so far.
 */
class PercentRunnable implements Runnable
{
	final WayPointTransferListener listener;
	final int value, mode;

	PercentRunnable(WayPointTransferListener listener, int value, int mode) {
		this.listener = listener;
		this.value = value;
		this.mode = mode;
	}

	@Override
	public void run() {
		if (mode == 0)
			listener.progressDialog.setMax(value);
		listener.progressDialog.setProgress(value);
	}
}
