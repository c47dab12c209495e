package com.cyratia.stracks;

import android.location.Location;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

/**
 * Replays a track file into sTracksTrack, posting progress after each point.
 */
class TrackRecorder extends track.TrackFile
{
  final sTracksTrack track;
  final TextView label;
  final ProgressBar progressBar;
  Location lastLocation2 = null;
  int lastAvg = 0;
  int lastMax = 0;

  TrackRecorder (sTracksTrack track, File file,
     ProgressBar progressBar, TextView label)
  { super (file);
    this.track = track;
    this.progressBar = progressBar;
    this.label = label;
  }

  /**
   * Repeats the last point at a later time, with zero power, heading and gradient and the last
   * heart rates.
   */
  public void onBreak (int size, long position)
  { if (lastLocation2 != null && position > lastLocation2.getTime())
    { lastLocation2.setTime (position); 
      // The Location is changed in place, so the object stored as lastLocation2 gets the new time.
      onPointRead (size,lastLocation2,0,0,0,lastAvg,lastMax);
    }
  }

 public boolean onPointRead (int size, Location loc, double pwr, double head,
    double grad, int avgHr, int maxHr)
 {
  lastLocation2 = loc;
  lastAvg = avgHr;
  lastMax = maxHr;

  long timeInMillis = loc.getTime();

  double alt = loc.getAltitude();
  // barometric pressure at this altitude
  double p = track.seaLevelPressure * Math.pow (1.0 - (0.0065*alt)/288.15,5.225);
  float pressure = (float)p;

  double d = loc.distanceTo (geo.LocationCorrector.nearestGridPoint(loc));
  // Sentinel used when there is no previous track location.
  double ds = -9999;
  Location lastLoc = track.lastLocation;
  if (lastLoc != null) ds = loc.distanceTo (lastLoc);
  track.addTrackPoint (loc,alt,alt,alt,d,ds,head,0);

  // Above about 44331 m the pow base is negative and p is NaN, so it is skipped, as is zero.
  if (pressure > 0) track.pressure = pressure;
  track.altitudes[2] = alt;

  if (avgHr > 0)
  { track.heartRate = avgHr;
    if (avgHr > track.maxHeartRate) track.maxHeartRate = avgHr;
    // A minimum of 0 means none has been recorded yet.
    if (avgHr < track.minHeartRate || track.minHeartRate == 0) track.minHeartRate = avgHr;
  }

  if (maxHr > 0)
  { track.extraValue = maxHr;
    if (maxHr > track.maxExtraValue) track.maxExtraValue = maxHr;
  }

  track.updateTime (timeInMillis);

  int bytes = getCharsRead();

  String status = track.formatDuration (track.elapsedTime)+" h          ";
  // Under 1000 m shown in metres, otherwise in km; 12345 m gives " 12 km".
  if (track.distance < 1000)
  status += track.format("%3.0f m",track.distance);
  else
  status += track.format("%3.0f km",track.distance/1000.0);
  status += track.format("          %4.0f m",track.getAscent());
  final String output = status;

  // Progress is counted in kilobytes read; 5000 bytes gives 4.
  int progress = bytes/1024;
  track.handler.post (new ProgressTextRunnable (this,progress,output));
  // Always returns true.
  return true;
 }
}
