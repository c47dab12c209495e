package com.cyratia.activity;

import tasks.BackgroundTask;

/**
 * Waits 100 ms and then adds the map point on the view handler's thread through UiUpdateTask
 * mode 6.
 */
class DelayedPostTask extends BackgroundTask {

	DelayedPostTask(MapPointListener owner, int from, int to) {
		this.owner = owner;
		this.from = from;
		this.to = to;
	}

	@Override
	public void execute() {
        
		try {
			Thread.sleep(100);
		}
		catch (InterruptedException e) {
		}

        owner.parent.outer.viewHandler.post(new UiUpdateTask(this));
	}

	final MapPointListener owner;
	final int from, to;
}
