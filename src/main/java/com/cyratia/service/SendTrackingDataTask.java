/*
 * Background task that sends one text to the service's tracking server over a fresh client with a
 * timeout of 5000, and logs any reply other than "ok" or empty.
 */
package com.cyratia.service;

class SendTrackingDataTask extends tasks.BackgroundTask
{
	final DataService service;
	final String text;

	SendTrackingDataTask(DataService service, String text) {
		this.service = service;
		this.text = text;
	}

	@Override
	public void execute()
	{
		net.HttpClient session = new net.HttpClient();
		session.setTimeout(5000);
		if (!session.connect(service.serverHost,service.port))
		{
			// A failed connect is dropped without logging.
			return;
		}

		session.send(text);
		String result = session.readResponse();
		if (!result.equals("ok") && !result.equals(""))
		{
			service.log("send_tracking_data: " + result);
		}
		session.close();
	}
}
