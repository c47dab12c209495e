package com.cyratia.service;

class SendStatusCodeTask extends tasks.BackgroundTask
{
	final DataService service;
	final boolean delay;
	final int statusCode;

	SendStatusCodeTask(DataService service, boolean b, int sc) {
		this.service = service;
		this.delay = b;
		this.statusCode = sc;
	}

	@Override
	public void execute() {
		// Optionally waits 4 s first. Codes 0–2 then play sounds 11–13, and any other code plays
		// nothing.
		if (delay) { try { Thread.sleep(4000);} catch (InterruptedException e) { }}
		if (statusCode == 0) service.playSoundIndex(11);
		if (statusCode == 1) service.playSoundIndex(12);
		if (statusCode == 2) service.playSoundIndex(13);
	}
}
