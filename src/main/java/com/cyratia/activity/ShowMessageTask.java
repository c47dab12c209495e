package com.cyratia.activity;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a short message from the web view, posted to its handler.
 */
class ShowMessageTask implements Runnable {

	final Context context;
	final String text;

	ShowMessageTask(Context context, WebViewActivity activity, String text) {
		this.context = context;
		this.text = text;
	}

	@Override
	public void run() {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
