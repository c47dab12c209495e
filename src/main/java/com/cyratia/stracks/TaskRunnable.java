/*
 * One Runnable type whose run method switches on a taskId fixed by the constructor that built it,
 * casting the stored target back to that constructor's parameter type. The cases are follow-up
 * steps for other tasks: reloading a page cell, finishing a login, resuming a saved GPS track at
 * startup, map animation and fling steps, tile selection totals, and refreshing after a track
 * save. Ids are not assigned in constructor order, so the switch alone ties each id to its cast. A
 * new constructor needs an unused id and a matching case.
 */
package com.cyratia.stracks;

import android.location.Location;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import callbacks.MenuCallback;
import callbacks.PageCallback;
import dialogs.DialogBuilder;
import tasks.BackgroundTask;

class TaskRunnable implements Runnable {
  
  /**
   * Ranges over 0 to 16. Ids with no case fall into the default branch, which does nothing.
   */
  public final int taskId;
  /**
   * Holds whatever object the constructor received. Pairing it with the wrong taskId would make
   * the cast in run throw ClassCastException.
   */
  final Object target;
    
  public TaskRunnable(TimedActionTask target) {
    taskId = 0;
    this.target = target;
  }

  /**
   * The callback only selects taskId 1, whose owner is read as a CancelListener instead of an
   * ItemSelectListener.
   */
  public TaskRunnable(TimedActionTask target, PageCallback callback) {
    taskId = 1;
    this.target = target;
  }

  public TaskRunnable(PageCell target) {
    taskId = 2;
    this.target = target;
  }

  public TaskRunnable(LoginTask target) {
    taskId = 3;
    this.target = target;
  }

  public TaskRunnable(sTracksActivity.StartupTask target) {
    taskId = 4;
    this.target = target;
  }
  
  public TaskRunnable(sTracksActivity.InitTask target) {
    taskId = 5;
    this.target = target;
  }
  
  public TaskRunnable(sTracksActivity.AnimationTask target) {
    taskId = 6;
    this.target = target;
  }
  
  /**
   * The MenuCallback is not stored. It only selects id 7.
   */
  public TaskRunnable(TimedActionTask target, MenuCallback callback) {
    taskId = 7;
    this.target = target;
  }
  
  public TaskRunnable(ReloadTracksTask target) {
    taskId = 11;
    this.target = target;
  }
  
  public TaskRunnable(sTracksLayout.LayoutTask target) {
    taskId = 13;
    this.target = target;
  }

  public TaskRunnable(DelayedPostTask target) {
    taskId = 14;
    this.target = target;
  }

  public TaskRunnable(sTracksActivity.RefreshTask target) {
    taskId = 8;
    this.target = target;
  }
  
  public TaskRunnable(CheckChangedListener target) {
    taskId = 9;
    this.target = target;
  }
  
  public TaskRunnable(sTracksDialog.TileTask target) {
    taskId = 10;
    this.target = target;
  }
  
  /**
   * Case 13 installs such a wrapper as the map view's listener. When that listener runs, case 12
   * hides the loading indicator that case 13 showed.
   */
  public TaskRunnable(TaskRunnable target) {
    taskId = 12;
    this.target = target;
  }
  
  public TaskRunnable(sTracksTrack.RedrawTask target) {
    taskId = 15;
    this.target = target;
  }
  
  public TaskRunnable(TrackSaveTask target) {
    taskId = 16;
    this.target = target;
  }
  
  @Override
  public void run() {
    switch (taskId) {
    // Cases 0 and 1 differ only in how the timed task's owner is cast. Both clear the cell's
    // loading flag and reload its page with null.
    case 0:
      TimedActionTask pickTask = (TimedActionTask) target;
      PageCell cell = ((ItemSelectListener) pickTask.owner).owner;
      cell.loading = false;
      cell.layout.loadPage(cell.index, null, cell.mode);          
      break;
      
    case 1:
      TimedActionTask cancelTask = (TimedActionTask) target;
      PageCell cancelledCell = ((CancelListener) cancelTask.owner).owner;
      cancelledCell.loading = false;
      cancelledCell.layout.loadPage(cancelledCell.index, null, cancelledCell.mode);          
      break;
      
    case 2:
      PageCell pageCell = (PageCell)target;
      pageCell.state = 0;
      break;

    // For example, the user name x gives "'x'  logged in.".
    case 3:
      LoginTask login = (LoginTask)target;
      String message = "'" + login.userName + "'  logged in.";
      login.owner.owner.showInfo(message);
      login.owner.owner.refreshLayout();
      login.dialog.dismiss();
      break;
      
    // The activity and layout are initialised before any resume, so the resume dialog opens over a
    // ready layout.
    case 4:
      sTracksActivity.StartupTask startup = (sTracksActivity.StartupTask)target;
      startup.owner.initActivity();
      startup.owner.initLayout();
      if (startup.owner.trackFile.exists()) {
        sTracksActivity trk = startup.owner;
        File gpsFile = trk.trackFile;
        File backupFile = trk.backupFile;
        String trackName = null;
        String mode = "";
        trk.log("track_load_gps");
        trk.log("gps_file : " + gpsFile.getPath());
        trk.log("resume = true");
        try {
          // The track file's first line is the track name and its second line is the mode. An
          // empty file or a read error leaves trackName null, so the track is not resumed.
          BufferedReader stream = new BufferedReader(new FileReader(gpsFile));
          trackName = stream.readLine();
          mode = stream.readLine();
          stream.close();
        } catch (IOException e) {
          trk.log("exception: " + e.toString());
        }
        // Only "gps:disabled" selects trackingMode 1. An empty, missing or unreadable mode line
        // gives 0.
        if ("gps:disabled".equals(mode))
          trk.trackingMode = 1;
        else
          trk.trackingMode = 0;
        if (trackName == null)
          trk.log("trk_name = null");
        else {
          trk.resumed = true;
          trk.lastTrack = null;
          // The progress maximum is the file size in whole KiB, rounded down. For example, 10,500
          // bytes gives 10, and a file under 1024 bytes gives 0.
          int count = (int) (gpsFile.length() / 1024);
          DialogBuilder dialog = new DialogBuilder(trk);
          View layout = dialog.inflate(R.layout.resume_track);
          TextView name = layout.findViewById(R.id.trackName);
          ProgressBar progressBar = layout.findViewById(R.id.progressBar);
          TextView label = layout.findViewById(R.id.loadTime);
          dialog.setTitle(trk.defaultTitle);
          name.setText(trackName);
          progressBar.setMax(count);
          progressBar.setProgress(0);
          label.setText("00:00 h          0 m");
          dialog.show();
          
          // The resume task receives the dialog's progress bar, label and maximum so it can report
          // progress while loading.
          BackgroundTask task = new ResumeTrackTask(trk, backupFile, trackName, 
              true, gpsFile, progressBar, label, count, dialog);
          task.execute();
        }
      }
      else {
        // Without a track file to resume, any leftover backup file is deleted.
        if (startup.owner.backupFile.exists())
          startup.owner.backupFile.delete();
      }
      // Sent whether or not a track file existed.
      startup.owner.sendAction("ant_update", "", null);
      break;
      
    case 5:
      sTracksActivity.InitTask init = (sTracksActivity.InitTask) target;
      init.owner.initActivity();
      break;
      
    case 6:
      sTracksActivity.AnimationTask animation = (sTracksActivity.AnimationTask) target;
      animation.owner.spinnerIcon.clearAnimation();
      break;
      
    case 7:
      TimedActionTask menuTask = (TimedActionTask) target;
      sTracksActivity trk = ((sTracksActivity.MenuTask) menuTask.owner).owner;
      // Once initialised (all permissions granted) it builds the layout, unless the grant already
      // did. Before a grant nothing opens over the splash: the grant lays out.
      if (trk.permissionStatus == 0 && !trk.layoutReady) 
        trk.initLayout();
      break;
      
    case 8:
      sTracksActivity.RefreshTask refresh = (sTracksActivity.RefreshTask) target;
      refresh.holder.refresh();
      break;
      
    case 9:
      CheckChangedListener checkListener = (CheckChangedListener)target;
      // Sums tileSizes for checked boxes at indexes 0 to 18, skipping null boxes. Both arrays must
      // hold at least 19 entries. For example, boxes 3 and 5 checked with sizes 4 and 16 give
      // "Selected Tiles:  20".
      long tot = 0;
      for (int i = 0; i <= 18; i++) {
        CheckBox[] boxes = ((sTracksDialog.TileTask) checkListener.host.target).checkBoxes;
        if (boxes[i] != null && boxes[i].isChecked()) 
          tot += ((sTracksDialog.TileTask) checkListener.host.target).tileSizes[i];
      }
      ((sTracksDialog.TileTask) checkListener.host.target).selectedLabel
          .setText(String.format("Selected Tiles:  %d", tot));
      break;
      
    case 10:
      // The holder is dismissed before the dialog is updated.
      sTracksDialog.TileTask tileTask = (sTracksDialog.TileTask)target;
      tileTask.holder.dismiss();
      tileTask.dialog.update();
      break;
      
    case 11:
      ReloadTracksTask reload = (ReloadTracksTask) target;
      reload.owner.showTrackList();
      break;
      
    case 12:
      TaskRunnable wrapper = (TaskRunnable) target;
      sTracksLayout.LayoutTask shownTask = (sTracksLayout.LayoutTask) wrapper.target;
      shownTask.owner.loadingIndicator.setVisibility(View.GONE);
      break;
      
    case 13:
      sTracksLayout.LayoutTask layoutTask = (sTracksLayout.LayoutTask) target;
      sTracksRoot root = layoutTask.owner;
      // Falls back to the default location. With neither location set, nothing happens and the
      // indicator stays hidden.
      Location center = root.lastLocation;
      if (center == null)
        center = root.defaultLocation;
      if (center != null) {
        root.loadingIndicator.setVisibility(View.VISIBLE);
        // Wrapping this runnable creates an id 12 task, which later hides the indicator shown just
        // above.
        layoutTask.owner.mapView.setListener(new TaskRunnable(this));
        layoutTask.owner.mapView.animateTo(center, -1, 0f);
      }
      break;
      
    case 14:
      DelayedPostTask flingTask = (DelayedPostTask) target;
      // The point at the fling's x and y values becomes a location, which is shown with one more
      // than the map view's current count.
      Location location = flingTask.owner.owner.mapView.getLocationAt(flingTask.xDir, flingTask.yDir);
      int count = flingTask.owner.owner.mapView.getCount();
      flingTask.owner.owner.mapView.showAt(location, count + 1);
      break;
      
    case 15:
      sTracksTrack.RedrawTask redraw = (sTracksTrack.RedrawTask) target;
      redraw.owner.trackView.redraw();
      break;
      
    case 16:
      TrackSaveTask savetask = (TrackSaveTask) target;
      // Rotation is reset and the track view is reset, redrawn and its overlay refreshed before
      // the map is invalidated from any thread.
      savetask.track.mapView.setRotation(0);
      savetask.track.trackView.reset();
      savetask.track.trackView.redraw();
      savetask.track.trackView.refreshOverlay();
      savetask.track.mapView.postInvalidate();
      
      // A negative elapsed time is clamped to 0 before the layout refresh.
      if (savetask.track.elapsedMs < 0)
        savetask.track.elapsedMs = 0;
      savetask.track.refreshLayout();
      // The task's dialog is refreshed one second later, without holding up the UI thread meanwhile.
      savetask.track.handler.postDelayed(savetask.dialog::refresh, 1000);
      break;
      
    default:
      break;
    }
  }
  
}
