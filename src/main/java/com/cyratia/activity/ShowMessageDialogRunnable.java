/*
 * Runnable that builds a message dialog on the activity's dialogContext with the captured title
 * and message, gives it a single continue button and shows it.
 */
package com.cyratia.activity;

class ShowMessageDialogRunnable implements Runnable
{
	final WayPointListActivity activity;
	final String title;
	final String message;

	ShowMessageDialogRunnable(WayPointListActivity activity, String title, String message) {
		this.activity   = activity;
		this.title  = title;
		this.message = message;
	}

	@Override
	public void run()
	{
		dialogs.DialogBuilder dlg = new dialogs.DialogBuilder(activity.dialogContext);
		dlg.setTitle(title);
		dlg.setMessage(message);
		dlg.setPositiveButton("continue",null);
		dlg.show();
	}
}
