package com.cyratia.stracks;

import android.location.Location;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import dialogs.DialogBuilder;
import tasks.BackgroundTask;

/**
 * Rebuilds an unfinished recording at start-up from the service's .gps file (name, gps mode, then
 * "t lon lat alt acc gps_alt srtm3_alt baro_alt spd prs hrt pwr" lines; '#' lines are comments),
 * then lets the service go on recording it.
 */
class ResumeTrackTask extends BackgroundTask
{
 final sTracksActivity activity;
 final File backupFile, gpsFile;
 final String name;
 final boolean resume;
 final ProgressBar progressBar;
 final TextView label;
 final int count;
 final DialogBuilder dialog;
 int chars, lastKb = -1;
 boolean paused;

 ResumeTrackTask (sTracksActivity activity, File backupFile, String name, boolean resume,
   File gpsFile, ProgressBar progressBar, TextView label, int count, DialogBuilder dialog)
 {
  this.activity = activity; this.backupFile = backupFile; this.name = name; this.resume = resume;
  this.gpsFile = gpsFile; this.progressBar = progressBar; this.label = label; this.count = count;
  this.dialog = dialog;
 }

 @Override
 public void runTask ()
 {
  activity.readingTrack = true;
  // Silent: the service already holds this track, so no "begin" goes out.
  activity.silentMode = true;
  activity.beginTrack (name, true);
  // What the service wrote up to now; the "start" that startTrack sends is marked after it.
  long size = gpsFile.length ();
  activity.startTrack ();
  boolean first = true;
  try
  {
   BufferedReader reader = new BufferedReader (new FileReader (gpsFile));
   String s;
   while ((s = reader.readLine ()) != null)
   {
    chars += s.length () + 1;
    // The service marks a pause with "#stop" and its end with "#start".
    if (chars <= size && (s.startsWith ("#stop") || s.startsWith ("#start"))) paused = s.startsWith ("#stop");
    if (s.length () == 0 || s.charAt (0) == '#' || s.startsWith ("gps:") || s.equals (name)) continue;
    String[] v = s.trim ().split ("\\s+");
    if (v.length < 12) continue;
    Location loc = new Location ("gps");
    loc.setTime (Long.parseLong (v[0]));
    loc.setLongitude (Double.parseDouble (v[1]));
    loc.setLatitude (Double.parseDouble (v[2]));
    loc.setAltitude (Double.parseDouble (v[3]));
    loc.setAccuracy (Float.parseFloat (v[4]));
    loc.setSpeed (Float.parseFloat (v[8]));
    if (first) { activity.trackBeginTime = loc.getTime (); first = false; }
    double home = activity.homeLocation != null ? loc.distanceTo (activity.homeLocation) : -9999;
    // The service writes accuracy -1 for a second without a fix, as its broadcast does.
    if (loc.getAccuracy () >= 0) activity.addTrackPoint (loc, Double.parseDouble (v[5]), Double.parseDouble (v[6]), Double.parseDouble (v[7]),
      loc.distanceTo (geo.LocationCorrector.nearestGridPoint (loc)), home, 0, (int)loc.getSpeed ());
    activity.heartRate = Integer.parseInt (v[10]);
    activity.power = Integer.parseInt (v[11]);
    activity.updateTime (loc.getTime ());
    showProgress ();
   }
   reader.close ();
  }
  catch (IOException | NumberFormatException e)
  { activity.log ("resume: " + e); }
  activity.silentMode = false;
  activity.readingTrack = false;
  activity.sendAction ("resume", name, null);
  activity.handler.post (new Runnable ()
  { public void run () { dialog.dismiss (); if (paused) activity.stopTrack (); activity.refreshLayout (); } });
 }

 /** Progress in KiB of the file, with the time and distance so far. */
 void showProgress ()
 {
  final int kb = chars / 1024;
  if (kb == lastKb) return;
  lastKb = kb;
  final String text = activity.formatDuration (activity.elapsedTime) + " h          "
    + activity.format ("%.0f m", activity.distance);
  activity.handler.post (new Runnable ()
  { public void run () { progressBar.setProgress (kb); label.setText (text); } });
 }
}
