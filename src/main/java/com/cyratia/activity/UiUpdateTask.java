/*
 * Carries a UI change from a worker thread to the thread of the handler or activity it is posted
 * to. Each constructor records its caller in target and sets a mode. run switches on mode and
 * casts target back to that caller's type to reach its views, so mode and target type must match.
 * There are ten modes, 0 to 9, one per constructor.
 */
package com.cyratia.activity;

import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import marker.OverloadMarker;

/*
 * required because the thread cannot run by setText / setBackgroundColor directly on the list items
 */

class UiUpdateTask implements Runnable {
	
	public UiUpdateTask(FitImportTask task) {
		mode = 0;
		target = task;
	}
	
	public UiUpdateTask(ProgressHolder target) {
		mode = 1;
		this.target = target;
	}
	
	public UiUpdateTask(WayPointFileImporter target) {
		mode = 4;
		this.target = target;
	}
	
	public UiUpdateTask(WebViewActivity.PageLoadWebViewClient target) {
		mode = 9;
		this.target = target;
	}

	public UiUpdateTask(WebViewActivity.BookmarksCancelListener target) {
		mode = 8;
		this.target = target;
	}

	public UiUpdateTask(TrackListActivity.ListRefresher target) {
		mode = 2;
		this.target = target;
	}
	
	public UiUpdateTask(TrackListActionTask target) {
		mode = 3;
		this.target = target;
	}

	public UiUpdateTask(ButtonFlashThread target) {
		mode = 5;
		this.target = target;
	}

	public UiUpdateTask(DelayedPostTask target) {
		mode = 6;
		this.target = target;
	}
    
    /**
     * The two-argument form selects mode 7 instead of mode 5. ButtonFlashThread calls it with a
     * null marker for its image buttons.
     */
    public UiUpdateTask(ButtonFlashThread target, OverloadMarker marker) {
        mode = 7;
        this.target = target;
    }

    @Override
	public void run() {
		
    	switch (mode) {
    		// Fills the progress bar: totalSize is its maximum.
    		case 0 : ((FitImportTask)target).progressBar.setProgress(((FitImportTask)target).totalSize);
    			break;
    			
    		// Mode 1 copies the activity's current uploadProgress into the holder's progress
    		// dialog.
    		case 1 :
    			((ProgressHolder)target).progressDialog.setProgress(((ProgressHolder)target).activity.uploadProgress);
    			break;

    		// Mode 2 tells the track list adapter that its data changed, so the list redraws.
    		case 2 :
    			((TrackListActivity.ListRefresher)target).outer.listAdapter.notifyDataSetChanged();
    			break;

    		// Mode 3 reaches two levels down: the action task's own target must be a DialogHolder,
    		// and that holder's dialog is closed.
    		case 3 :
    			((DialogHolder)((TrackListActionTask)target).target).dialog.dismiss();
    			break;
    			
    		// Mode 4 closes the import progress dialog first, then refreshes the waypoint list.
    		case 4 :
    			((WayPointFileImporter)target).progressDialog.dismiss();
    			((WayPointFileImporter)target).activity.refreshList();
    			break;
    			
    		// Mode 5 ends a button flash on a text item by restoring black text on a white
    		// background.
    		case 5 :
    			((TextView)((ButtonFlashThread)target).view).setTextColor(Color.BLACK);
    			((TextView)((ButtonFlashThread)target).view).setBackgroundColor(Color.WHITE);
    			break;
    			
    		// Mode 6 looks up the location for the from and to indices and appends it past the
    		// current count. With 5 points, it is added at index 6.
    		case 6 :
    			Location location = ((DelayedPostTask)target).owner.parent.outer.mapView.getLocation(((DelayedPostTask)target).from, ((DelayedPostTask)target).to);			
    			int lastIndex = ((DelayedPostTask)target).owner.parent.outer.mapView.getPointCount();
    			((DelayedPostTask)target).owner.parent.outer.mapView.addPoint(location, lastIndex + 1);
    			break;
    			
    		// Mode 7 ends a flash on an image button by resetting only its background.
    		case 7 :
    			((ImageView)((ButtonFlashThread)target).view).setBackgroundColor(Color.WHITE);
    			break;

    		// Modes 8 and 9 reapply the immersive full-screen flags after the bookmarks dialog is
    		// cancelled or a page finishes loading. NO_OFFSET is 0 and adds no bits.
    		case 8 :
    			((WebViewActivity.BookmarksCancelListener)target).outer.decorView.setSystemUiVisibility(WebViewActivity.NO_OFFSET |
			            								   View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                					  					   View.SYSTEM_UI_FLAG_FULLSCREEN |
                					  					   View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    			break;
    			
    		case 9 :
    			((WebViewActivity.PageLoadWebViewClient)target).outer.decorView.setSystemUiVisibility(WebViewActivity.NO_OFFSET |
			            								    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                					  					    View.SYSTEM_UI_FLAG_FULLSCREEN |
                					  					    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    			break;
    	}
	}
    
	public final int mode;
    final Object target;
}
