/*
 * Runnable that sleeps two seconds on the thread running it, then replaces the service's ANT
 * listener with a new one and starts a scan with the argument "all".
 */
package com.cyratia.service;

class StartAntScanRunnable implements Runnable
{
	final DataService.AntStarter antStarter;
	StartAntScanRunnable(DataService.AntStarter antStarter) { this.antStarter = antStarter; }

	@Override
	public void run() {
		try { Thread.sleep(2000); } catch(InterruptedException e) {}
		antStarter.service.antService = new AntChannelListener(antStarter.service,antStarter.service);
		antStarter.service.antService.startScan("all");
	}
}
