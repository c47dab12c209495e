/*
 * Background task that runs one of three jobs, chosen by the constructor that built it: opening a
 * track from the server, delaying a list refresh, or checking that a waypoint exists on the
 * server. Each constructor fixes mode and stores its argument in the untyped target, and execute
 * casts target back according to mode, so mode and target type must stay paired. Both server jobs
 * attach a new HTTP client to the session and check its status before asking about the item.
 */
package com.cyratia.activity;

import android.util.Log;

class TrackListActionTask extends tasks.BackgroundTask
{
	// modes:
	// 0: trackOpener
	// 1: refreshRequest
	// 2: wayPointServerCheck
	public final int mode;
	final Object target;

	public TrackListActionTask(TrackListActivity.TrackOpener opener) {
		this.mode   = 0;
		this.target = opener;
	}

	public TrackListActionTask(RefreshRequest request) {
		this.mode   = 1;
		this.target = request;
	}

	public TrackListActionTask(WayPointServerCheck check) {
		this.mode   = 2;
		this.target = check;
	}

	@Override
	public void execute() {
		switch(mode) {
		case 0:

			TrackListActivity.setLoading(((TrackListActivity.TrackOpener)target).owner,true);
			((TrackListActivity.TrackOpener)target).owner.session.setClient(new net.HttpClient());
			// A nonzero status means the session could not be used, and its message is only
			// logged.
			if (((TrackListActivity.TrackOpener)target).owner.session.getStatus() != 0)
			{
				((TrackListActivity.TrackOpener)target).owner.logDebug(
					((TrackListActivity.TrackOpener)target).owner.session.getMessage());
			}
			else
			{
				// If the track is found, the list reloads. If it is not, an error dialog names the
				// missing track and loading is switched off.
				if (((TrackListActivity.TrackOpener)target).owner.session.hasTrack(((TrackListActivity.TrackOpener)target).target))
				{
					((TrackListActivity.TrackOpener)target).owner.reloadList(1,false);
				}
				else
				{
					((TrackListActivity.TrackOpener)target).owner.showErrorDialog("Track not found",((TrackListActivity.TrackOpener)target).target);
					TrackListActivity.setLoading(((TrackListActivity.TrackOpener)target).owner,false);
				}
			}

			break;

		case 1:

			// The two pauses delay the UiUpdateTask post by at least 1.5 seconds after the task
			// starts.
			try { Thread.sleep(500); } catch (InterruptedException e) { }
			((RefreshRequest)target).activity.reloadList(((RefreshRequest)target).mode,((RefreshRequest)target).target);
			try { Thread.sleep(1000); } catch (InterruptedException e) { }
			((RefreshRequest)target).activity.uiHandler.post(new UiUpdateTask(this));

			break;

		case 2:

			((WayPointServerCheck)target).activity.session.setClient(new net.HttpClient());
			if (((WayPointServerCheck)target).activity.session.getStatus() != 0)
			{
				Log.v("sTracksLog",((WayPointServerCheck)target).activity.session.getMessage());
			}
			else
			{
				// The server is asked by bare name, so "home.wpt" is checked as "home".
				String wp_name = ((WayPointServerCheck)target).fileName.replace(".wpt","");

				if (!((WayPointServerCheck)target).activity.session.hasWayPoint(wp_name))
				{
					WayPointListActivity.showErrorDialog(((WayPointServerCheck)target).activity,"No such Waypoint on server",wp_name);
				}
			}

			break;
		}

	}
}
