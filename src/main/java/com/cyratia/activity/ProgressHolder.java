package com.cyratia.activity;

import dialogs.BusyDialog;

/**
 * An export whose count of points done goes to a progress dialog.
 */
class ProgressHolder {

	TrackListActivity activity;
	BusyDialog progressDialog;
}
