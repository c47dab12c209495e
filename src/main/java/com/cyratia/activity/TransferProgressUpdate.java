package com.cyratia.activity;

import dialogs.BusyDialog;

/**
 * Shows a transfer's size (mode 0) or the part done (mode 1) in kb; posted to the UI handler.
 */
class TransferProgressUpdate implements Runnable {

	final BusyDialog dialog;
	final int kb;
	final int mode;

	TransferProgressUpdate(BusyDialog dialog, int kb, int mode) {
		this.dialog = dialog;
		this.kb = kb;
		this.mode = mode;
	}

	@Override
	public void run() {
		if (mode == 0)
			dialog.setMax(kb);
		else
			dialog.setProgress(kb);
	}
}
