package com.cyratia.service;

class PlayAscentLimitSoundTask extends tasks.BackgroundTask
{
	final DataService service;
	final boolean delay;
	final int limitIndex;

	PlayAscentLimitSoundTask(DataService service, boolean delay, int limitIndex) {
		this.service = service;
		this.delay = delay;
		this.limitIndex = limitIndex;
	}

	@Override
	public void execute() {
		// Optionally waits 4 s first. Limits 0–2 then play sounds 11–13, and any other index plays
		// nothing.
		if (delay) { try { Thread.sleep(4000);} catch (InterruptedException e) { }}
		if (limitIndex == 0) service.playSoundIndex(11);
		if (limitIndex == 1) service.playSoundIndex(12);
		if (limitIndex == 2) service.playSoundIndex(13);
	}
}
