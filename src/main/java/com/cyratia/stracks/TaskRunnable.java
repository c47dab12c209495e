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

/**
 * One Runnable serves many task types. The constructor overload sets taskId, and run() casts
 * target back to the matching type. The overload and the case must stay in step, or the cast
 * throws ClassCastException.
 */
class TaskRunnable implements Runnable {
  
  public final int taskId;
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
    case 0:
      TimedActionTask r0 = (TimedActionTask) target;
      PageCell cell = ((ItemSelectListener) r0.owner).owner;
      // The loading flag is cleared before loadPage so the reload is not treated as still in
      // progress.
      cell.loading = false;
      cell.layout.loadPage(cell.index, null, cell.mode);          
      break;
      
    case 1:
      TimedActionTask r1 = (TimedActionTask) target;
      PageCell cell1 = ((CancelListener) r1.owner).owner;
      cell1.loading = false;
      cell1.layout.loadPage(cell1.index, null, cell1.mode);          
      break;
      
    case 2:
      PageCell target2 = (PageCell)target;
      if (target2.state == 1) 
        if (target2.layout.autoScroll) {
        }
      // The state returns to 0 whatever it was before.
      target2.state = 0;
      break;

    case 3:
      LoginTask target3 = (LoginTask)target;
      String s = "'" + target3.userName + "'  logged in.";
      target3.owner.owner.showInfo(s);
      target3.owner.owner.refreshLayout();
      target3.dialog.dismiss();
      break;
      
    case 4:
      sTracksActivity.StartupTask target4 = (sTracksActivity.StartupTask)target;
      target4.owner.initActivity();
      target4.owner.initLayout();
      // The first line of the track file is the track name and the second is the mode. A missing
      // name means nothing is resumed. Without a track file, any leftover backup file is deleted.
      if (target4.owner.trackFile.exists()) {
        sTracksActivity trk = target4.owner;
        File gpsFile = trk.trackFile;
        File xmlFile = trk.backupFile;
        String trkName = null;
        String mode = "";
        trk.log("track_load_gps");
        trk.log("gps_file : " + gpsFile.getPath());
        trk.log("resume = true");
        try {
          BufferedReader stream = new BufferedReader(new FileReader(gpsFile));
          trkName = stream.readLine();
          mode = stream.readLine();
          stream.close();
        } catch (IOException e) {
          trk.log("exception: " + e.toString());
        }
        // Only "gps:disabled" selects gpsMode 1. An empty, missing or unreadable mode line gives
        // 0.
        if ("gps:disabled".equals(mode))
          trk.trackingMode = 1;
        else
          trk.trackingMode = 0;
        if (trkName == null)
          trk.log("trk_name = null");
        else {
          trk.resumed = true;
          trk.lastTrack = null;
          // The progress range is the file size in whole KiB. For example, 250,000 bytes gives
          // 244, and a file under 1024 bytes gives 0.
          int count = (int) (gpsFile.length() / 1024);
          DialogBuilder dialog = new DialogBuilder(trk);
          View layout = dialog.inflate(R.layout.resume_track);
          TextView name = (TextView) layout.findViewById(R.id.trackName);
          ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
          TextView label = (TextView) layout.findViewById(R.id.loadTime);
          dialog.setTitle(trk.defaultTitle);
          name.setText(trkName);
          progressBar.setMax(count);
          progressBar.setProgress(0);
          label.setText("00:00 h          0 m");
          dialog.show();
          
          BackgroundTask task = new ResumeTrackTask(trk, xmlFile, trkName, 
              true, gpsFile, progressBar, label, count, dialog);
          task.execute();
        }
      }
      else {
        if (target4.owner.backupFile.exists())
          target4.owner.backupFile.delete();
      }
      // "ant_update" is sent after the layout is initialised, whether or not a track was resumed.
      target4.owner.sendAction("ant_update", "", null);
      break;
      
    case 5:
      sTracksActivity.InitTask target5 = (sTracksActivity.InitTask) target;
      target5.owner.initActivity();
      break;
      
    case 6:
      sTracksActivity.AnimationTask target6 = (sTracksActivity.AnimationTask) target;
      target6.owner.spinnerIcon.clearAnimation();
      break;
      
    case 7:
      TimedActionTask target7 = (TimedActionTask) target;
      sTracksActivity trk = ((sTracksActivity.MenuTask) target7.owner).owner;
      // Once initialised (all permissions granted) it builds the layout, unless the grant already
      // did. Before a grant nothing opens over the splash: the grant lays out.
      if (trk.permissionStatus == 0 && !trk.layoutReady) 
        trk.initLayout();
      break;
      
    case 8:
      sTracksActivity.RefreshTask target8 = (sTracksActivity.RefreshTask) target;
      target8.holder.refresh();
      break;
      
    case 9:
      CheckChangedListener target9 = (CheckChangedListener)target;
      long tot = 0;
      // Indices 0 to 18 inclusive cover 19 slots, so checkBoxes and tileSizes need at least 19
      // entries. Null boxes are skipped.
      for (int i = 0; i <= 18; i++) {
        CheckBox[] boxes = ((sTracksDialog.TileTask) target9.host.target).checkBoxes;
        if (boxes[i] != null && boxes[i].isChecked()) 
          tot += ((sTracksDialog.TileTask) target9.host.target).tileSizes[i];
      }
      ((sTracksDialog.TileTask) target9.host.target).selectedLabel
          .setText(String.format("Selected Tiles:  %d", tot));
      break;
      
    case 10:
      sTracksDialog.TileTask ui = (sTracksDialog.TileTask)target;
      ui.holder.dismiss();
      ui.dialog.update();
      break;
      
    case 11:
      ReloadTracksTask target11 = (ReloadTracksTask) target;
      target11.owner.showTrackList();
      break;
      
    case 12:
      // This wraps the case-13 runnable set as the map listener. Its own target is the LayoutTask
      // whose loading indicator is hidden here.
      TaskRunnable target12 = (TaskRunnable) target;
      sTracksLayout.LayoutTask task1 = (sTracksLayout.LayoutTask) target12.target;
      task1.owner.loadingIndicator.setVisibility(View.GONE);
      break;
      
    case 13:
      sTracksLayout.LayoutTask target13 = (sTracksLayout.LayoutTask) target;
      sTracksRoot root = target13.owner;
      Location loc0 = root.lastLocation;
      // Falls back to defaultLocation. If both are null, no indicator is shown and no listener is
      // set.
      if (loc0 == null)
        loc0 = root.defaultLocation;
      if (loc0 != null) {
        root.loadingIndicator.setVisibility(View.VISIBLE);
        target13.owner.mapView.setListener(new TaskRunnable(this));
        target13.owner.mapView.animateTo(loc0, -1, 0f);
      }
      break;
      
    case 14:
      DelayedPostTask task = (DelayedPostTask) target;
      Location location = task.owner.owner.mapView.getLocationAt(task.startIndex, task.endIndex);
      int count = task.owner.owner.mapView.getCount();
      task.owner.owner.mapView.showAt(location, count + 1);
      break;
      
    case 15:
      sTracksTrack.RedrawTask track15 = (sTracksTrack.RedrawTask) target;
      track15.owner.trackView.redraw();
      break;
      
    case 16:
      TrackSaveTask savetask = (TrackSaveTask) target;
      savetask.track.mapView.setRotation(0);
      savetask.track.trackView.reset();
      savetask.track.trackView.redraw();
      savetask.track.trackView.refreshOverlay();
      savetask.track.mapView.postInvalidate();
      
      // Negative elapsed time is clamped to 0 before the layout shows it.
      if (savetask.track.elapsedMs < 0)
        savetask.track.elapsedMs = 0;
      savetask.track.refreshLayout();
      // The task's dialog is refreshed one second later, without holding up the UI thread meanwhile.
      savetask.track.handler.postDelayed(savetask.task::refresh, 1000);
      break;
      
    default:
      break;
    }
  }
  
}
