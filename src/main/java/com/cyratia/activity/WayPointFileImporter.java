package com.cyratia.activity;

import android.util.Log;

import com.cyratia.stracks.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

class WayPointFileImporter extends tasks.BackgroundTask
{
	final WayPointListActivity activity;
	final File file;
	final dialogs.BusyDialog progressDialog;

	WayPointFileImporter(WayPointListActivity activity, File file, dialogs.BusyDialog progressDialog) {
		this.activity = activity;
		this.file   = file;
		this.progressDialog  = progressDialog;
	}

	/**
	 * Canonical paths resolve ".." segments and symbolic links before the comparison. The appended
	 * separator stops a sibling such as "wp2" from matching the base "wp".
	 */
	private static boolean isInsideDir(File dir, File f) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) base += File.separator;
		return f.getCanonicalPath().startsWith(base);
	}

	@Override
	public void execute() {

		try { Thread.sleep(500); } catch (InterruptedException e) { }

		Log.v("sTracksLog","receive_wp: file = " + file.getName());

		// report transfer progress only when a progress dialog is shown
		net.HttpClient client = new net.HttpClient();
		net.HttpClient listener = (progressDialog != null) ? new WayPointTransferListener(activity,progressDialog) : client;
		activity.session.setClient(listener);

		if (activity.session.getStatus() != 0)
		{
			Log.v("sTracksLog",activity.session.getMessage());
		}
		else
		{
			activity.session.receiveFile(file);
		}

		try (BufferedReader br = new BufferedReader(new FileReader(file)))
		{
			String line;

			// Only what a successful receive brought: a failed login or transfer leaves the status set.
			while (activity.session.getStatus() == 0 && (line = br.readLine()) != null)
			{
				// Each line goes to its own file, named by its third space-separated field with
				// "~" turned into spaces: "a b my~spot" yields "my spot.wpt". A line with fewer
				// than three fields is skipped. Lines with the same name overwrite each other.
				String[] fields = line.split(" ");
				if (fields.length < 3) continue;
				String fname = fields[2].replaceAll("~"," ") + ".wpt";
				File f = new File(activity.wayPointDir,fname);
				// Names that resolve outside wayPointDir, such as "../x", are skipped.
				if (!isInsideDir(new File(activity.wayPointDir,"."),f)) continue;

				BufferedWriter wr = new BufferedWriter(new FileWriter(f));
				wr.write(line);
				wr.newLine();
				wr.close();
			}

		}
		catch (Exception e) {
			// A refused receive is told by the session; a file that can't be read or written is told here.
			if (activity.session.getStatus() == 0)
				WayPointListActivity.showErrorDialog(activity, activity.getString(R.string.wp_receive), e.toString());
		}

		try { Thread.sleep(1000); } catch (InterruptedException e) { }
		activity.handler.post(new UiUpdateTask(this));
	}
}
