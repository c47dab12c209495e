/*
 * A TrackFile that routes its error reports to the debug log of whichever object created it. Each
 * constructor stores its owner in target together with a matching mode from 0 to 3. onError casts
 * target back according to mode, so the two must always be set together.
 */
package com.cyratia.activity;

import java.io.File;

import track.TrackFile;

class TrackInfoReader extends TrackFile {
	
	public TrackInfoReader(FitImportTask task, File file) {
		super(file);
		mode = 0;
		target = task;
	}

	public TrackInfoReader(TrackListActivity.TrackInfoTask target, File track) {
		super(track);
		mode = 1;
		this.target = target;
	}
	
	public TrackInfoReader(FilterConfirmListener l, File track) {
		super(track);
		mode = 2;
		target = l;
	}

	public TrackInfoReader(TrackListActivity.SaveTrackListener target, File track) {
		super(track);
		mode = 3;
		this.target = target;
	}

	/**
	 * Modes map to owners: 0 is FitImportTask, 1 is TrackInfoTask, 2 is FilterConfirmListener and
	 * 3 is SaveTrackListener. Only the error text is logged; the function name is ignored.
	 */
	public final int mode;
	final Object target;

	
	@Override
	public void onError(String function, String error) {

		switch (mode) {
			case 0 : ((FitImportTask)target).activity.logDebug(error);
				break;
				
			case 1 : ((TrackListActivity.TrackInfoTask)target).outer.logDebug(error);
				break;

			case 2 : ((FilterConfirmListener)target).activity.logDebug(error);
				break;

			case 3 : ((TrackListActivity.SaveTrackListener)target).outer.logDebug(error);
				break;
		}
	}
}
