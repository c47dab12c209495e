/*
 * onCreate reads the intent extras for the folder, dialog style and server login, builds the
 * session and fills the list through refreshList. Row taps go to showItemMenu and button taps to
 * ItemTouchListener; each either opens a dialog or ends the screen through finishWith, which hands
 * the caller an Intent under RESULT_OK. The files list backs the adapter and is also read by the
 * row click handler, so a row's position indexes the same file in both. Background work reports
 * back only through handler, which runs on the main looper.
 */
package com.cyratia.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cyratia.stracks.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dialogs.DialogBuilder;
import net.AuthRequest;
import util.HtmlUtil;

/**
 * The waypoint files (.wpt) of the folder that extra_file_path names. A row shows its waypoint on
 * the main screen's map or deletes it; the buttons ask the main screen for a new waypoint, receive
 * all waypoints from the server into the folder, or clear it.
 */
public class WayPointListActivity extends FragmentActivity {

	/**
	 * Both names point to one Handler on the main looper, so anything posted to either runs on the
	 * UI thread.
	 */
	Handler handler, uiHandler;
	AuthRequest session;
	/**
	 * tmpDir is a "tmp" folder beside the waypoint folder, in the same parent directory.
	 */
	File tmpDir, wayPointDir;
	/**
	 * Backing list of the adapter; refreshList rebuilds it in place so the adapter keeps the same
	 * list object.
	 */
	final List<File> files = new ArrayList<>();
	ArrayAdapter<File> adapter;
	TextView statusView;
	Context context, dialogContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.waypoint_list);
		handler = uiHandler = new Handler(Looper.getMainLooper());
		// Both contexts are this activity; dialogs are built on dialogContext.
		context = dialogContext = this;

		Intent intent = getIntent();
		wayPointDir = new File(intent.getStringExtra("extra_file_path"));
		tmpDir = new File(wayPointDir.getParentFile(), "tmp");
		// defaultStyle is static, so the value set here applies to every DialogBuilder made
		// afterwards; without the extra the current value is kept.
		DialogBuilder.defaultStyle = intent.getIntExtra("extra_dialog_style", DialogBuilder.defaultStyle);

		// Login messages from the session are handed to a ShowToastRunnable through the
		// main-looper handler.
		session = new AuthRequest(this, null, HtmlUtil.getVersionCode(this) * 0.001F) {
			@Override
			public void onLoginMessage(String message) {
				handler.post(new ShowToastRunnable(WayPointListActivity.this, message));
			}
		};
		session.setHost(intent.getStringExtra("extra_server_host"));
		// Without the extra the session connects on port 9667.
		session.setPort(intent.getIntExtra("extra_server_port", 9667));
		session.setUser(intent.getStringExtra("extra_user_name"));
		session.setPassword(intent.getStringExtra("extra_password"));

		statusView = findViewById(R.id.wp_status);
		adapter = new ArrayAdapter<File>(this, android.R.layout.simple_list_item_1, files) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				// Shows the file name without its extension, e.g. "Summit.wpt" is listed as
				// "Summit"; text is forced to white.
				row.setText(getItem(position).getName().replace(".wpt", ""));
				row.setTextColor(Color.WHITE);
				return row;
			}
		};
		ListView list = findViewById(R.id.wp_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is the adapter row, which indexes the same files list.
				showItemMenu(files.get(position));
			}
		});

		// One listener serves all three buttons and tells them apart by view id.
		ItemTouchListener touchListener = new ItemTouchListener();
		for (int id : new int[] { R.id.wp_new_button, R.id.wp_receive_button, R.id.wp_clear_button })
			findViewById(id).setOnTouchListener(touchListener);
		refreshList();
	}

	/** Lists the folder's .wpt files by name. */
	void refreshList() {
		files.clear();
		for (File file : wayPointDir.listFiles())
			if (file.getName().endsWith(".wpt"))
				files.add(file);
		// File's natural order compares full paths; as every entry lies in the same folder, this
		// sorts by file name.
		Collections.sort(files);
		adapter.notifyDataSetChanged();
		// The status line shows how many .wpt files were found, 0 for an empty folder.
		statusView.setText(getString(R.string.wp_count, files.size()));
	}

	/** Show on Map returns the file to the main screen; Delete asks first. */
	void showItemMenu(final File file) {
		DialogBuilder menu = new DialogBuilder(dialogContext, file.getName().replace(".wpt", ""));
		menu.setItems(new String[] { getString(R.string.wp_show), getString(R.string.wp_delete) }, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 is Show on Map; the only other item, 1, is Delete.
				if (which == 0)
					finishWith(new Intent().putExtra("extra_file_path", file.getPath()).putExtra("extra_show_waypoint", 1));
				else
					confirmDelete(file);
			}
		});
		menu.show();
	}

	void confirmDelete(File file) {
		DialogBuilder dialog = new DialogBuilder(dialogContext, getString(R.string.wp_delete));
		dialog.setMessage(getString(R.string.wp_delete_question, file.getName()));
		// The checkbox is passed to ConfirmDeleteListener, which reads it when OK is pressed.
		CheckBox checkServer = dialog.addCheckBox();
		checkServer.setText(R.string.wp_check_server);
		dialog.setView(checkServer);
		dialog.setPositiveButton(getString(android.R.string.ok), new ConfirmDeleteListener(this, file, dialog, checkServer, file.getName()));
		dialog.setNegativeButton(getString(android.R.string.cancel), new RefreshDismissListener(this, dialog));
		dialog.show();
	}

	void finishWith(Intent result) {
		// The caller receives the extras through RESULT_OK; this screen closes right after.
		setResult(RESULT_OK, result);
		finish();
	}

	/** Shows a message dialog; callable from any thread. */
	static void showErrorDialog(WayPointListActivity activity, String title, String message) {
		// Posting to the main-looper handler lets worker threads show dialogs.
		activity.handler.post(new ShowMessageDialogRunnable(activity, title, message));
	}

	/** Logs a message and shows it in the status line; callable from any thread. */
	static void logMessage(WayPointListActivity activity, String message) {
		Log.v("sTracksLog", message);
		// The text goes to logcat under the tag sTracksLog before it is queued for the status
		// line.
		activity.handler.post(new SetStatusTextRunnable(activity, message));
	}

	/**
	 * Highlights a button on touch down and performs its action. ButtonFlashThread restores the
	 * button's look 750 ms later.
	 */
	class ItemTouchListener implements View.OnTouchListener {

		final WayPointListActivity outer = WayPointListActivity.this;

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Every event is consumed, but only ACTION_DOWN runs an action, so one press triggers
			// it once.
			if (event.getAction() != MotionEvent.ACTION_DOWN)
				return true;
			TextView button = (TextView) view;
			button.setTextColor(Color.WHITE);
			button.setBackgroundColor(Color.rgb(32, 32, 128));
			new ButtonFlashThread(this, button).start();

			// New returns to the caller with extra_new_waypoint 1, Receive starts a progress task,
			// and any other id, which can only be the clear button, asks before clearing.
			if (view.getId() == R.id.wp_new_button)
				finishWith(new Intent().putExtra("extra_new_waypoint", 1));
			else if (view.getId() == R.id.wp_receive_button)
				new ReceiveWayPointsProgressTask(outer, outer, getString(R.string.wp_receive), getString(R.string.wp_receive_question)).show();
			else {
				DialogBuilder dialog = new DialogBuilder(dialogContext, getString(R.string.wp_clear));
				dialog.setMessage(getString(R.string.wp_clear_question));
				// Cancel still goes through RefreshClickListener, so both answers act on the list.
				dialog.setPositiveButton(getString(android.R.string.ok), new ClearFilesClickListener(outer, wayPointDir));
				dialog.setNegativeButton(getString(android.R.string.cancel), new RefreshClickListener(outer));
				dialog.show();
			}
			return true;
		}
	}
}
