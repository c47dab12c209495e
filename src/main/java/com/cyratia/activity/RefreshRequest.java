package com.cyratia.activity;

/**
 * A delayed reload of the track list; its dialog closes afterwards.
 */
class RefreshRequest extends DialogHolder {

	TrackListActivity activity;
	int mode;
	boolean target;
}
