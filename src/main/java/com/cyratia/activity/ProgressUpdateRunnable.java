/*
 * Posted by FitImportTask to the UI thread to move its progress bar. The float value is truncated
 * to an int.
 */
package com.cyratia.activity;

class ProgressUpdateRunnable implements Runnable {

	final FitImportTask task;
	final float progress;
	
	ProgressUpdateRunnable(FitImportTask task, float progress) {
		this.task = task;
		this.progress = progress;
	}
	
	@Override
	public void run() {
		task.progressBar.setProgress((int)progress);
	}

}
