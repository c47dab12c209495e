/*
 * Track lifecycle: beginTrack resets every per-track counter and opens a TrackFileWriter.
 * startTrack and stopTrack toggle timerRunning, and stopping writes any pending break. addLap
 * records lap start values. finishTrack stops the timer, closes the file, stores the day distance,
 * appends a summary line, and may upload logs, process the file or prune old tracks. loadCourse
 * reads a course into altitude curve 3 and the map. startTrack calls beginTrack when no track is
 * active, and finishTrack returns at once unless one is.
 */
package com.cyratia.stracks;

import android.location.Location;

import dialogs.DialogBuilder;
import net.AuthRequest;
import tasks.BackgroundTask;
import track.TrackFile;
import track.TrackFileWriter;
import dates.DateFormatter;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

public abstract class sTracksTrack extends sTracksBasic
{
  public void loadCourse (File course_file, boolean show)
  {
    log("course_load_trk: file = " + course_file.getPath());

    // Its callbacks set courseName and fill curve 3 and the map's course while tf.read() runs
    // below.
    TrackFile tf = new TrackFile(course_file)
    {
      @Override
      public boolean onSegment (int count, String name)
      {
        log("Loading Course: " + name);
        courseName = name;
        return true;
      }

      @Override
      public boolean onPointRead (int count, Location loc, double dist, double speed, double power, int hr, int cadence)
      {
        double alt = loc.getAltitude();

        if (alt != -9999)
          altitudeChart.addValue(3, dist / 1000.0D, alt);

        mapView.addCoursePoint(loc);

        return true;
      }
    };

    // Old course data is cleared before reading, so curve 3 and the map hold only this course.
    altitudeChart.clearCurve(3);

    mapView.clearCourse();
    mapView.clearMarkers();
    mapView.resetZoom();
    trackView.setRotation(0.0F);

    if (show && pageEnabled[3]) {
      handler.post(new Runnable()
      {
        public void run() {
          int position = viewPager.getCurrentItem();

          // This steps forward from the current page until getPageType returns 3, without wrapping
          // around.
          while (getPageType(position) != 3)
            position++;

          viewPager.setCurrentItem(position, false);
        }
      });
    }

    tf.read();

    // The totals are taken after read(), and the remaining values start at the full course.
    courseDistance = tf.getDistance();
    courseAscent = tf.getAscent();
    courseTime = tf.getMovingTime();

    courseDistanceLeft = courseDistance;
    courseAscentLeft = courseAscent;

    if (show && pageEnabled[3]) {
      handler.post(new Runnable()
      {
        public void run() {
          mapView.showCourse();

          trackView.postInvalidate();
        }
      });
      new BackgroundTask()
      {
        @Override
        public void runInBackground() {
          try {
            Thread.sleep(2500L);
          } catch (InterruptedException ignored) {
          }
          // After 2.5 s a RedrawTask wrapped in TaskRunnable is posted to the handler.
          sTracksTrack.this.handler.post(new TaskRunnable(new RedrawTask(sTracksTrack.this)));
        }
      }
      .start();
    }
  }

  public void addLap (int mode)
  {
    lapCount += 1;

    // A lap from the service (mode 1 or 2) is already written there.
    if (!silentMode && mode == 0)
      sendEvent("lap", null, null);

    trackWriter.addLap();

    // lastLapDistance is taken before lapStartDistance moves to the current distance.
    lastLapDistance = distance - lapStartDistance;
    lapStartTime = movingTime;
    lapStartDistance = distance;
    lapStartAscent = getAscent();
    resetLapStats();
    lapStartHeartRateSum = heartRateSum;
    lapStartCadenceSum = cadenceSum;
    lapStartPowerSum = powerSum;

    // As an example of the alignment below, a 5 min lap time (300000 ms) with movingTime 620000
    // gives lapStartTime 600000, and lapDistanceKm 2 with distance 4350 gives 4000.
    long lapTime = lapTimeMinutes * 60000;
    int lapLength = lapDistanceKm * 1000;

    // align the lap start to a multiple of the lap time or lap distance
    if (mode == 1)
      lapStartTime = (int)(movingTime / lapTime) * lapTime;

    if (mode == 2)
      lapStartDistance = (int)(distance / lapLength) * lapLength;
  }

  public boolean beginTrack (String name, boolean write_file)
  {
    log("track_begin");

    float freeKb = freeDiskSpace / 1024.0F;

    // The track is refused only when free space is known to be positive and under 512 KB, and
    // never in silent mode.
    if (!silentMode && freeKb > 0 && freeKb < 512) {
      showMessage("Not enough Disk Space", format("Only %.0f KB available.", freeKb));
      log("Not enough disk space");
      return false;
    }

    // With a course loaded, only track curves 0 to 2 are cleared, so course curve 3 stays.
    if (courseName != null) {
      altitudeChart.resetXRange();
      altitudeChart.resetYRange();
      altitudeChart.clearCurve(0);
      altitudeChart.clearCurve(1);
      altitudeChart.clearCurve(2);
    } else {
      altitudeChart.clear();
    }

    speedChart.clear();
    heartRateChart.clear();

    Date now = new GregorianCalendar().getTime();

    trackBeginTime = now.getTime();
    String fullName;
    if (name == null) {
      // Without a given name, the name is built from the current date and time.
      fullName = DateFormatter.format("yyyy-MM-dd", now) + "-" + DateFormatter.format("HH-mm-ss", now);
    }
    else {
      fullName = name;

      log("");
      log("loading: name = " + fullName);
    }

    trackFullName = fullName;

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    log("track_begin_time = " + sdf.format(trackBeginTime));

    trackName = trackFullName;
    // The shown name keeps 16 characters; the file takes the full name.
    if (trackName.length() > 16)
      trackName = trackName.substring(0, 16);

    if (!silentMode) {
      sendEvent("begin", fullName, null);
    }
    log("track_name = " + trackName);
    log("point_mindist = " + pointMinDist);

    lastLocation = null;
    prevLocation = null;

    lapCount = 0;
    lapStartTime = 0L;
    lapStartDistance = 0;
    lapStartAscent = 0;
    lapStartHeartRateSum = 0;
    lapStartCadenceSum = 0;
    lapStartPowerSum = 0;

    // The -9999 values make smoothSample take the next reading of each source as its new
    // reference.
    for (int i = 0; i < 3; i++) {
      lastAltitudes[i] = -9999;
      lastAltitudeDistances[i] = 0;
      ascents[i] = 0;
      descents[i] = 0;
    }

    maxSlope = 0;
    minSlope = 0;

    minHeartRate = 0;
    maxHeartRate = 0;
    maxCadence = 0;
    distance = 0;
    rawDistance = 0;
    // The day distance starts from the saved value, not from zero.
    dayDistance = savedDayDistance();
    movingTime = 0L;
    currentTime = 0L;
    lastPointTime = 0L;
    pointInterval = 0L;
    breakTime = 0L;
    currentBreak = 0L;
    pointCount = 0;

    maxSpeed = 0;
    avgSpeed = 0;

    heartRateSum = 0;
    heartRateAvg = 0;
    cadenceSum = 0;
    cadenceAvg = 0;

    powerSum = 0;
    powerAvg = 0;

    trackActive = true;

    mapView.clearTrack();

    updateButtons();

    // a loaded track is only written to a file if requested
    File f = null;
    if ((name == null) || write_file) {
      f = new File(tracksDir, trackFullName + ".trk");
    }

    // f stays null for a loaded track unless write_file is set.
    trackWriter = new TrackFileWriter(f);
    trackWriter.writeHeader(trackName, deviceInfo, null);

    calibrationCount = 0;

    if (!silentMode) {
      setSensorMode(1);

      trackView.setDisplayMode(17);

      trackView.postInvalidate();
    }

    return true;
  }

  public void finishTrack (int action, String desc, String category) {
    if (!trackActive) {
      return;
    }

    trackingMode = 0;
    sendEvent("gps", "enable", null);

    // stopTrack runs before close, so a pending break is written while the writer is still open.
    stopTrack();
    trackWriter.close();

    handler.post(new Runnable()
    {
      public void run() {
        mapView.endTrack();

        trackView.setRotation(0.0F);
      }
    });
    startLocation = null;

    if (!silentMode) {
      sendEvent("finish", null, null);
    }

    Date now = new GregorianCalendar().getTime();
    trackEndTime = now.getTime();

    trackActive = false;

    updateButtons();

    refreshLayout();

    File f = trackWriter.getFile();
    // Without a file, the day distance, info line, recovery cleanup, upload, processing and
    // pruning are all skipped.
    if (f == null) {
      return;
    }
    log("addInfoLine: " + f.getPath());

    // The day's distance is kept with its date over a restart; a track read in from a file adds none.
    dayDistance = savedDayDistance() + distance;
    getSharedPreferences(sTracksConfig.PREFS, MODE_PRIVATE).edit().putString("day_date", DateFormatter.format("yyyy-MM-dd", now))
        .putFloat("day_distance", (float) dayDistance).apply();

    TrackFile tf = new TrackFile(f);
    String calibrations = format("Calibrations: %d ", calibrationCount);
    // Times are stored as whole seconds and averages are rounded, e.g. heartRateAvg 142.5 gives
    // 143.
    tf.addInfoLine(desc, category, (int)(trackBeginTime / 1000L), (int)(trackEndTime / 1000L), (int)(movingTime / 1000L), (int)(breakTime / 1000L), trackWriter.getCount(), lapCount, distance, getAscent(), maxSpeed, (int)(heartRateAvg + 0.5D), maxHeartRate, (int)(cadenceAvg + 0.5D), maxCadence, calibrations);

    if (recoveryFile.exists())
    {
      recoveryFile.delete();
    }

    if (!silentMode)
    {
      String name = trackName + ".log";

      // Logs are uploaded only when an account name is set.
      if (!accountName.equals("")) {
        File[] files = { new File(logDir, "service_log.txt"), new File(logDir, "logfile.txt"), new File(logDir, "tracklist_log.txt") };

        AuthRequest request = new LogUploadClient(this, this, null, appVersion);
        request.setHost(serverHost);
        request.setPort(9667);
        request.setClientName(deviceId);
        request.setAccount(accountName);
        request.setCheckMode("no_check");
        new LogUploadTask(this, request, files, name).start();
      }
    }

    if (action > 0) {
      processTrack(action, f);
    }

    if (sTracksRoot.edition == 1)
    {
      FileFilter ff = new FileFilter()
      {
        public boolean accept (File pathname) {
          return pathname.getName().endsWith(".trk");
        }

      };
      File[] track_files = tracksDir.listFiles(ff);

      // free version: keep only the 10 newest tracks
      if (track_files.length > 10)
      {
        // With date-and-time names, sorting by name puts the oldest first, so 13 files lose their
        // first 3.
        Arrays.sort(track_files, new Comparator()
        {
          public int compare (Object o1, Object o2) {
            File f1 = (File)o1;
            File f2 = (File)o2;
            return f1.getName().compareTo(f2.getName());
          }

        });
        DialogBuilder d = new DialogBuilder(this, "sTracks Free Version");
        if (language.equals("Deutsch"))
          d.setMessage("Die Zahl der Tracks ist auf 10 beschränkt.");
        else {
          d.setMessage("Number of tracks is limited to 10.");
        }
        d.setPositiveButton(okLabel, null);
        d.show();

        for (int i = 0; i < track_files.length - 10; i++)
          track_files[i].delete();
      }
    }

    if (!silentMode)
      setSensorMode(0);
  }

  public void startTrack()
  {
    // stopLoading is posted even when the timer is already running.
    handler.post(new Runnable()
    {
      public void run() {
        stopLoading();
      }
    });
    if (timerRunning)
      return;

    // A new track begins only when none is active; a false result from beginTrack, such as low
    // disk space, aborts the start.
    if ((!trackActive) && 
      (!beginTrack(null, false))) return;

    if (trackingMode == 0)
      sendEvent("start", null, null);
    else {
      sendEvent("start", "indoor", format("%.2f", indoorSpeed));
    }
    timerRunning = true;

    updateButtons();

    refreshLayout();

    if (silentMode)
      return;

    // The waiting notice appears only in GPS mode without a fix.
    if ((trackingMode == 0) && (currentLocation == null))
      showNotification(gpsWaitTitle, gpsWaitText, -3000L);
    else
    {
      playSignal(5, false);
      showToast(" Timer Start ");
    }
  }

  public void stopTrack() {
    if (!timerRunning)
      return;

    log("track_stop");
    if (!silentMode) {
      sendEvent("stop", null, null);
    }

    log("current_break: " + formatDuration(currentBreak));

    // A pending break shorter than breakThreshold stays in currentBreak.
    if ((lastLocation != null) && (currentBreak >= breakThreshold))
    {
      trackWriter.addBreak(currentTime, lastLocation, getAltitude(), speed, distance, getAscent(), heartRate, power);

      breakTime += currentBreak;
      currentBreak = 0L;
    }

    // Setting startLocation to the last fix re-arms the 100 m auto-start prompt in onTimerTick,
    // and the next accepted point is measured from here.
    startLocation = lastLocation;
    prevLocation = lastLocation;
    lastPointTime = currentTime;
    timerRunning = false;

    updateButtons();

    playSignal(6, false);

    showToast(" Timer Stop ");

    refreshLayout();
  }

  /** Redraws the track view after a course is loaded. */
  static class RedrawTask {
    final sTracksTrack owner;

    RedrawTask(sTracksTrack owner) { this.owner = owner; }
  }
}
