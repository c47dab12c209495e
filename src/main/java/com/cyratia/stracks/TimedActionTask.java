/*
 * Background task whose work depends on the constructor used. Each constructor stores a kind from
 * 0 to 7 and an owner, and run switches on the kind and casts the owner back to the matching type.
 * Some kinds wait on the worker thread and then post a runnable to a UI handler; others make
 * network requests, download tiles, restart sensor scanning or go to the home waypoint. The kind
 * and owner type must match, because each case casts without checking.
 */
package com.cyratia.stracks;

import android.os.Build;

class TimedActionTask extends tasks.BackgroundTask
	{
	/**
	 * Set only by the constructors, one kind per owner type, so it never changes after
	 * construction.
	 */
	public final int kind;
	final Object owner;
	
	@Override
	public void run()
		{
		switch (kind)
			{
			case 0:
				// The wait runs on the background thread, so the UI does not block; an interrupt
				// ends it early without notice.
				try { Thread.sleep(1000); } catch (InterruptedException e) {}
				((ItemSelectListener)owner).owner.handler.post(new TaskRunnable(this));
				break;
				
			case 1:
				try { Thread.sleep(1000); } catch (InterruptedException e) {}
				((CancelListener)owner).owner.handler.post(new TaskRunnable(this, (tags.CancelMarker)null));
				break;

			case 2:
				// The request is sent and the info shown only when connect returns 0; any other
				// result ends this case silently.
				if (((PasswordSendListener)owner).request.connect() == 0)
					{
					((PasswordSendListener)owner).request.send();
					sTracksAccount account = ((PasswordSendListener)owner).account;
					account.showInfo(account.passwordSentText);
					}
				break;

			case 3:
				String email = ((sTracksAccount.AccountOwner)owner).emailField.getText().toString().trim().toLowerCase();
				if (email.equals(""))
					{
					sTracksAccount account = ((sTracksAccount.AccountOwner)owner).account;
					account.showMessage(account.emailMissingText);
					}
				else
					{
					sTracksAccount account = ((sTracksAccount.AccountOwner)owner).account;
					net.AuthRequest request = new AccountAuthRequest(account,
							account, null, account.requestTimeout);
					request.setHost(account.serverHost);
					request.setPort(9667);
					request.setDevice(account.deviceId);
					request.setUser(email);
					request.setPassword("no_check");

					// The reply stays empty unless connect returns 0, and an empty reply means no
					// dialog is shown.
					String reply = "";
					if (request.connect() == 0)
						reply = request.getReply();

					final String address = reply;
					// The dialog is built and shown on the account's handler: a dialog needs the UI thread.
					if (!reply.equals("")) account.handler.post(() ->
						{
						dialogs.DialogBuilder dialog = new dialogs.DialogBuilder(account, "sTracks");
						String message;
						// Only the exact language name "Deutsch" gets the German text; any other
						// language gets English.
						if (account.language.equals("Deutsch"))
							{
							message = "Ein neues Passwort wird an ";
							message += "folgende Adresse gesendet:\n";
							message += "\n";
							message += address + "\n";
							message += "\n";
							message += "Bitte sobald wie moeglich durch ";
							message += "ein eigenes Passwort ersetzen.\n";
							}
						else
							{
							message = "A new password will be sent by email to\n";
							message += "\n";
							message += address + "\n";
							message += "\n";
							message += "Please replace it as soon as ";
							message += "possible by a new password.\n";
							}
						dialog.setMessage(message);

						// The confirm button gets the same request object that was built and
						// connected here.
						dialog.setPositiveButton(account.okLabel, new PasswordSendListener(account, request));
						dialog.setNegativeButton(account.cancelLabel, null);
						dialog.setDismissListener(new ConfigDismissListener(account));

						// The runnable is run directly because this lambda already runs on the
						// account's handler.
						new PostDialogRunnable(account, dialog).run();
						});
					}
				break;

			case 4:
				try { Thread.sleep(750); } catch (InterruptedException e) {}
				((sTracksActivity.ActivityOwner)owner).activity.handler.post(new TaskRunnable(this, (tags.ActivityMarker)null));
				break;
				
			// Kind 5 signals the start on the UI thread. For each checked box it posts a UI update
			// and downloads tiles on this thread, one index after another. It then waits a second,
			// refreshes the values and signals the end.
			case 5:
				((sTracksDialog.DialogOwner)owner).dialog.runOnUiThread(new DialogActionRunnable(this, 0));

				// Indices 0 to 18 cover 19 slots, so boxes and values need at least 19 entries;
				// null boxes are skipped.
				for (int n=0; n <= 18; n++)
					if (((sTracksDialog.DialogOwner)owner).boxes[n] != null &&
						((sTracksDialog.DialogOwner)owner).boxes[n].isChecked())
						{
						// The value is truncated to an int, so 12.7 becomes 12.
						int i = (int)((sTracksDialog.DialogOwner)owner).values[n];

						((sTracksDialog.DialogOwner)owner).dialog.runOnUiThread(new UiUpdateRunnable(this, i, n));

						((sTracksDialog.DialogOwner)owner).dialog.trackView.downloadTiles(n, i);
						}

				try { Thread.sleep(1000); } catch (InterruptedException e) {}
				((sTracksDialog.DialogOwner)owner).dialog.refreshValues();
				((sTracksDialog.DialogOwner)owner).dialog.runOnUiThread(new DialogActionRunnable(this, 1));
				break;

			case 6:
				// The stop command and the two-second wait happen only when antMode is 1 and the
				// device name matches; the sensors are then attached, cleared and scanned in every
				// case.
				if (((sTracksDialog.AntOwner)owner).root.antMode == 1)
				if (Build.DEVICE.equals("smultron"))
					{
					((sTracksDialog.AntOwner)owner).root.sendCommand("ant_stop", "all", null);
					try { Thread.sleep(2000); } catch (InterruptedException e) {}
					}
				
				sTracksRoot root = ((sTracksDialog.AntOwner)owner).root;

				root.sensors.attach(root.appContext);
				((sTracksDialog.AntOwner)owner).root.sensors.clear();
				((sTracksDialog.AntOwner)owner).root.sensors.scan(false, -1.0F);
				
				break;
				
			case 7:
				((GotoHomeListener)owner).tracks.gotoWaypoint("Home", false);
				break;
			}
		}
	
	public TimedActionTask(ItemSelectListener listener)
		{ kind = 0; owner = listener; }
	
	public TimedActionTask(CancelListener listener)
		{ kind = 1; owner = listener; }
	
	public TimedActionTask(PasswordSendListener listener)
		{ kind = 2; owner = listener; }
	
	public TimedActionTask(sTracksAccount.AccountOwner account)
		{ kind = 3; owner = account; }

	public TimedActionTask(sTracksActivity.ActivityOwner task)
		{ kind = 4; owner = task; }

	public TimedActionTask(sTracksDialog.DialogOwner dialog)
		{ kind = 5; owner = dialog; }

	public TimedActionTask(sTracksDialog.AntOwner ant)
		{ kind = 6; owner = ant; }

	public TimedActionTask(GotoHomeListener listener)
		{ kind = 7; owner = listener; }
	}
