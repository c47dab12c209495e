/*
 * Feeds points read from a track file into the live track. For each point, onPointRead adds it
 * with an estimated pressure, its distance to the nearest grid point and the step from the last
 * location. It then updates the heart rate and power extremes and the elapsed time, and posts a
 * progress value with a status line to the track's handler. The last point, heart rate and power
 * are kept so that onBreak can repeat them.
 */
package com.cyratia.stracks;

import android.location.Location;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

class TrackRecorder extends track.TrackFile
{
  final sTracksTrack track;
  final TextView label;
  final ProgressBar progressBar;
  /**
   * Null until the first point is read, and onBreak does nothing while it is null.
   */
  Location lastPoint = null;
  int lastHeartRate = 0;
  int lastPower = 0;

  TrackRecorder (sTracksTrack track, File file,
     ProgressBar progressBar, TextView label)
  { super (file);
    this.track = track;
    this.progressBar = progressBar;
    this.label = label;
  }

  /**
   * Repeats the last point at a later time, with zero distance, speed and ascent and the last
   * heart rate and power.
   */
  public void onBreak (int pauseCount, long time)
  { if (lastPoint != null && time > lastPoint.getTime())
    { lastPoint.setTime (time); 
      // The Location is changed in place, so the object stored as lastPoint gets the new time.
      onPointRead (pauseCount,lastPoint,0,0,0,lastHeartRate,lastPower);
    }
  }

 public boolean onPointRead (int pointCount, Location loc, double distance, double speed,
    double ascent, int heartRate, int power)
 {
  lastPoint = loc;
  lastHeartRate = heartRate;
  lastPower = power;

  long timeInMillis = loc.getTime();

  double alt = loc.getAltitude();
  // barometric pressure at this altitude
  double p = track.seaLevelPressure * Math.pow (1.0 - (0.0065*alt)/288.15,5.225);
  float pressure = (float)p;

  double d = loc.distanceTo (geo.LocationCorrector.nearestGridPoint(loc));
  // -9999 marks the step distance when the track has no previous location.
  double ds = -9999;
  Location lastLoc = track.lastLocation;
  if (lastLoc != null) ds = loc.distanceTo (lastLoc);
  track.addTrackPoint (loc,alt,alt,alt,d,ds,speed,0);

  // Above about 44331 m the base reaches zero or goes negative, which gives 0 or NaN. Both fail
  // this test, so track.pressure keeps its old value.
  if (pressure > 0) track.pressure = pressure;
  track.altitudes[2] = alt;

  // A heart rate of 0 is skipped as no reading. A minimum of 0 counts as unset, so the first real
  // reading starts it; for example, readings 0, 120, 110 leave the minimum at 110.
  if (heartRate > 0)
  { track.heartRate = heartRate;
    if (heartRate > track.maxHeartRate) track.maxHeartRate = heartRate;
    if (heartRate < track.minHeartRate || track.minHeartRate == 0) track.minHeartRate = heartRate;
  }

  // Power updates only the current value and the maximum, with no minimum kept.
  if (power > 0)
  { track.extraValue = power;
    if (power > track.maxExtraValue) track.maxExtraValue = power;
  }

  track.updateTime (timeInMillis);

  int bytes = getCharsRead();

  String status = track.formatDuration (track.elapsedTime)+" h          ";
  // Below 1000 the distance is shown in metres, otherwise in whole kilometres; for example, 850
  // gives "850 m" and 12345 gives " 12 km".
  if (track.distance < 1000)
  status += track.format("%3.0f m",track.distance);
  else
  status += track.format("%3.0f km",track.distance/1000.0);
  status += track.format("          %4.0f m",track.getAscent());

  // Integer division turns the character count into units of 1024; for example, 5000 characters
  // gives progress 4.
  int progress = bytes/1024;
  track.handler.post (new ProgressTextRunnable (this,progress,status));
  return true;
 }
}
