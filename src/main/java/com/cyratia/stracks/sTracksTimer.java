/*
 * Per-tick track recording: onTimerTick takes the latest fix, or in indoor mode 1 a configured
 * speed, and decides whether it becomes a track point, break time or an auto-start prompt. Along
 * the way it updates distance, moving time, averages, charts and the track writer. smoothSample
 * turns each altitude source into ascent, descent and slope; onTimerTick calls it for sources 0
 * and 1, and for 2 when a pressure sensor exists. Throughout the file, -9999 marks an absent
 * altitude, and beginTrack in sTracksTrack resets fields of these names.
 */
package com.cyratia.stracks;

import android.os.CountDownTimer;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import dialogs.DialogBuilder;

import java.text.SimpleDateFormat;

public abstract class sTracksTimer extends sTracksLayout { 

  // Accumulates ascent and descent of altitude source "mode" once the
  // altitude change since the last accepted value exceeds the step threshold.
  void smoothSample(int mode, double dist) {

    double newAltitude = altitudes[mode];
    // The step threshold per source is 12.5, 4.5 and 0.65 times climbThresholdScale for sources 0
    // to 2, zero for source 3, and 1.0 for any other value.
    double sensorStepHigh = 1.00D;

    if (mode == 0) {
      sensorStepHigh = 12.5F * climbThresholdScale;
    }

    if (mode == 1) {
      sensorStepHigh = 4.5F * climbThresholdScale;
    }

    if (mode == 2) {
      sensorStepHigh = 0.65F * climbThresholdScale;
    }

    if (mode == 3) {
      sensorStepHigh = 0;
    }

    double stepSlope;
    // -9999 marks a missing value
    if (newAltitude == -9999) return;

    // The first valid reading only sets the reference altitude and its track distance; nothing is
    // counted yet.
    if (lastAltitudes[mode] == -9999) {
      lastAltitudes[mode] = newAltitude;
      lastAltitudeDistances[mode] = distance;
      return;
    }

    // This is measured with the distance field; the argument dist only sets the minimum step
    // below.
    double stepDistance = distance - lastAltitudeDistances[mode];

    // The step must cover at least the larger of dist and pointMinDist: with pointMinDist 10, dist
    // 8 needs 10 and dist 15 needs 15.
    if (stepDistance < (dist < pointMinDist ? pointMinDist : dist)) {
      return;
    }

    // Slope is altitude change per distance, e.g. a rise of 3 over 20 gives 0.15.
    stepSlope = (newAltitude - lastAltitudes[mode]) / stepDistance;

    // Slopes under 0.25 in size are averaged half-and-half into the running slope, so an old 0.1
    // and a step of 0.15 give 0.125. Steeper steps leave it unchanged.
    if (Math.abs(stepSlope) < 0.25D)
      slopes[mode] = 0.5D * (slopes[mode] + stepSlope);

    // Below the threshold the reference is kept, so small changes add up until the total since the
    // reference reaches it; with scale 1, source 1 ignores 4.0 but counts 4.5.
    if (Math.abs(newAltitude - lastAltitudes[mode]) < sensorStepHigh)
      return;

    // Changes steeper than 0.5 are dropped. The reference still moves to newAltitude below, so the jump is
    // lost rather than counted later.
    if (Math.abs(stepSlope) < 0.5D) {
      // Ascent gains the rise, and descent gains the drop as a positive amount.
      if (newAltitude > lastAltitudes[mode]) ascents[mode] = ascents[mode] + (newAltitude - lastAltitudes[mode]);

      if (newAltitude < lastAltitudes[mode]) descents[mode] = descents[mode] - (newAltitude - lastAltitudes[mode]);
    }

    lastAltitudes[mode] = newAltitude;
    lastAltitudeDistances[mode] = distance;
  }

  @Override
  void onTimerTick(long time) {

    // Until NMEA data has arrived, ticks change nothing, including currentTime.
    if (!nmeaReceived) 
      return;

    currentTime = time;

    // A tick earlier than trackBeginTime while running pulls the begin time back to that tick.
    if (timerRunning && (time < trackBeginTime)) {
      trackBeginTime = time;
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      log("timer_action: set track_begin_time = " + sdf.format(time));
    }

    // These are milliseconds since the last interaction; displayTimeout is compared in
    // milliseconds, while interactionTimeout is compared in minutes below.
    long skipTime = currentTime - lastInteractionTime;

    if (!silentMode && trackingMode == 0) {
      
      if (trackActive && displayTimeout > 0 && skipTime > displayTimeout) {
        startLoading("Display Timeout");
      }
    }

    if (!silentMode && trackingMode == 0 && (trackActive || !trackName.equals(""))) {
      // An interactionTimeout of 30 fires after 1,800,000 ms; resetting lastInteractionTime keeps
      // the dialog from reopening on every tick.
      if (interactionTimeout > 0 && skipTime > 60000 * interactionTimeout) {
        lastInteractionTime = currentTime;
        log("Interaction Timeout Dialog");
        DialogBuilder d = new DialogBuilder(this, "Interaction Timeout");
        int pad = dpToPx(10);
        TextView tv = d.newTextView();
        tv.setTextSize(19);
        tv.setPadding(pad, pad, pad, pad / 2);
        tv.setText("Finish sTracks in 15 sec.");
        d.setView(tv);

        // Counts down 15 s in 1 s steps with tv. Both Cancel and dismissing the dialog hand this
        // timer to TimerCancelListener.
        CountDownTimer timer = new FinishCountDownTimer(this, 15000, 1000, tv);

        d.setPositiveButton("Cancel", new TimerCancelListener(this, timer));

        d.setDismissListener(new TimerCancelListener(this, timer));

        d.show();

        timer.start();
      }
    }

    // indoor mode: distance is derived from the configured speed
    if (timerRunning && trackingMode == 1) {
      // Distance is speed times the time since trackBeginTime, not a running sum: 10 km/h is 2.78
      // m/s, which gives 166.7 after 60000 ms.
      lastPointTime = currentTime;
      speed = indoorSpeed / 3.6D;
      movingTime = lastPointTime - trackBeginTime;
      distance = speed * movingTime / 1000;
      // Every indoor tick becomes a point, so pointCount is the divisor for the averages.
      pointCount++;
      trackWriter.addPoint(currentTime, lastLocation, getAltitude(), speed, distance, getAscent(), heartRate, power);
      double dist = distance / 1000;
      if (heartRate > 0) {
        heartRateSum += heartRate;
        heartRateChart.addValue(0, dist, heartRate);
        heartRateAvg = heartRateSum / pointCount;
        heartRateChart.addValue(1, dist, heartRateAvg);
      }
      // Unlike heart rate, cadence is summed here even when it is zero.
      cadenceSum += cadence;
      cadenceAvg = cadenceSum / pointCount;
      cadenceChart.addValue(0, dist, cadence);
      cadenceChart.addValue(1, dist, cadenceAvg);
      // Multiplying by 1000 converts metres per millisecond to m/s; the charts take km/h through
      // the factor 3.6.
      avgSpeed = 1000 * distance / movingTime;
      speedChart.addValue(0, dist, 3.6F * speed);
      speedChart.addValue(1, dist, 3.6F * avgSpeed);
      refreshLayout();
      return;
    }

    // Without a fix only the break grows: before the first fix of a running track, all time since
    // trackBeginTime counts as break.
    if (currentLocation == null) {

      if (timerRunning && lastLocation == null) {
        currentBreak = currentTime - trackBeginTime;
      }

      refreshLayout();
      return;
    }

    // While stopped, the map follows the current position.
    if (!timerRunning) {
      if (mapView != null)
        mapView.setPosition(currentLocation, true);
    }

    // On the first fix after lastLocation was cleared, that fix becomes both the last accepted
    // point and the auto-start reference.
    if (lastLocation == null) {
      prevLocation = currentLocation;
      startLocation = currentLocation;
      lastPointTime = currentTime;
      speed = 0;
      pointDistance = 0;
      // With a pressure sensor but no home position, a toast appears, or a dialog proposing one
      // while homePositionUnset is true.
      if (pressureSensor != null && homeLocation == null) {
        if (!homePositionUnset)
          showToast("No Home Position");
        else {
          DialogBuilder d = new DialogBuilder(this, "Home Position");

          if (language.equals("Deutsch"))
            d.setMessage("Es wird empfohlen, eine\nHome-Position für die\nBarometer-Kalibrierung\nfestzulegen.");
          else {
            d.setMessage("It is recommended to define a home position to be used for barometer calibration.");
          }
          CheckBox dontAsk = d.newCheckBox();
          dontAsk.setText(dontAskAgainLabel);
          // homePositionUnset is true here, so the box starts unchecked.
          dontAsk.setChecked(!homePositionUnset);

          dontAsk.setOnCheckedChangeListener(new InvertedCheckListener(this));

          LinearLayout ll = new LinearLayout(this);
          dontAsk.setPadding(dpToPx(10), 0, 0, 0);
          ll.addView(dontAsk);
          setTopMargin(dontAsk, 5);
          setLeftMargin(dontAsk, 15);

          d.setView(ll);

          d.setPositiveButton(okLabel, new DefineHomeListener(this));

          d.setNegativeButton(cancelLabel, new NoOpClickListener(this));

          d.show();
        }
      }
    }

    // Every fix while the timer runs adds to the raw distance, before the accuracy and
    // minimum-distance filter that distance goes through.
    if (timerRunning && lastLocation != null)
      rawDistance += lastLocation.distanceTo(currentLocation);

    // lastLocation is updated before the fix-count check, so early fixes still move it.
    lastLocation = currentLocation;

    // Outside silent mode, nothing is recorded and no auto-start happens until gpsFixCount reaches
    // 5.
    if (!silentMode && gpsFixCount < 5) {
      refreshLayout();
      return;
    }

    if (!timerRunning) {

      // While stopped, lastPointTime follows the clock, so the first interval after a start
      // excludes the stopped time.
      lastPointTime = currentTime;

      refreshLayout();

      // auto start once the position is more than 100 m away from the start position
      if (startLocation != null) {
        double dist = startLocation.distanceTo(lastLocation);

        if (dist > 100D) {
          // Clearing startLocation allows only one prompt per start position; roundedDist is rounded to
          // the nearest metre.
          startLocation = null;
          // For example, 123.6 becomes 124.
          int roundedDist = (int) (0.5D + dist);

          // With autoStart the track starts at once behind a notification. Otherwise a dialog asks
          // first, worded as continue if a track is already active.
          if (autoStart) {
            String text = autoStartText + "\n(dist = " + roundedDist + " m)\n";
            showNotification(autoStartTitle, text, -6000L);
            startTrack();
          } else {
            playSignal(2, false);
            DialogBuilder d = new DialogBuilder(this, autoStartTitle);

            if (trackActive) {
              d.setMessage(continueTrackText + " ?");
            } else {
              d.setMessage(startTrackText + " ?");
            }

            d.setPositiveButton(okLabel, new StartTrackClickListener(this));

            d.setNegativeButton(cancelLabel, null);

            d.show();
          }
        }
      }
      return;
    }

    // The distance is measured from prevLocation, the last accepted point, not from the previous
    // fix.
    pointInterval = currentTime - lastPointTime;
    lastPointTime = currentTime;
    pointDistance = lastLocation.distanceTo(prevLocation);

    // The first point after start is stamped with trackBeginTime and seeds the chart origins, the
    // sums and the altitude range.
    if (pointCount == 0) {
      pointCount++;
      trackWriter.addPoint(trackBeginTime, lastLocation, getAltitude(), speed, distance, getAscent(), heartRate, power);
      if (mapView != null)
        mapView.addTrackPoint(lastLocation);

      for (int i = 0; i <= 2; i++) {
        if (altitudes[i] != -9999) altitudeChart.addValue(i, 0.0, altitudes[i]);
      }

      speedChart.addValue(0, 0.0, 0.0);
      speedChart.addValue(1, 0.0, 0.0);
      heartRateSum = heartRate;
      cadenceSum = cadence;
      powerSum = power;
      startAltitude = minAltitude = maxAltitude = getAltitude();
    }

    // A move counts only beyond both the fix accuracy and pointMinDist: with pointMinDist 5,
    // accuracy 12 needs 12 and accuracy 3 needs 5.
    double accuracy = currentLocation.getAccuracy();
    if (accuracy < pointMinDist)
      accuracy = pointMinDist;
    if (pointDistance >= accuracy)
    {
      // A pause that reached breakThreshold is written as a break and added to breakTime; a
      // shorter pause is added to moving time instead.
      if (currentBreak >= breakThreshold) {
        log("timer_action: break = " + formatTime(currentBreak));

        if (!silentMode)
          playSignal(5, false);
        trackWriter.addBreak(currentTime, lastLocation, getAltitude(), speed, distance, getAscent(), heartRate, power);

        // Breaks of at least two minutes also get a toast, a map marker and a zero on the
        // average-speed curve.
        if (currentBreak >= 120000) {
          showToast(breakLabel + format(": %d sec", currentBreak / 1000L));
          if (mapView != null)
            mapView.addBreakPoint(lastLocation);
          speedChart.addValue(1, distance / 1000.0D, 0.0D);
        }
        breakTime += currentBreak;
        currentBreak = 0L;
      } else {

        movingTime += currentBreak;
        currentBreak = 0L;

        // Jumps of more than 1 km between points are logged and, unless silent, notified.
        if (pointDistance > 1000) {
          String title = format("Trackpoint %d", pointCount);
          String distanceText = distanceLabel + format("  %.1f km", pointDistance / 1000.0D);
          log(title);
          log(distanceText);
          if (!silentMode)
            showNotification(title, distanceText, -5000L);
        }

        pointCount++;
        trackWriter.addPoint(currentTime, lastLocation, getAltitude(), speed, distance, getAscent(), heartRate, power);
        // The lowest and highest altitudes of the track; -9999 marks no value.
        if (getAltitude() != -9999 && (minAltitude == -9999 || getAltitude() < minAltitude)) minAltitude = getAltitude();
        maxAltitude = Math.max(maxAltitude, getAltitude());

        double dist = distance / 1000;
        if (mapView != null)
          mapView.addTrackPoint(lastLocation);

        for (int i = 0; i <= 2; i++) {
          if (altitudes[i] != -9999)
            altitudeChart.setLastValue(i, dist, altitudes[i]);
        }

        speedChart.addValue(0, dist, 3.6F * speed);

        // For the first 200 of distance, the average curve shows the current speed.
        if (distance < 200F)
          speedChart.addValue(1, dist, 3.6F * speed);
        else {
          speedChart.addValue(1, dist, 3.6F * avgSpeed);
        }

        if (heartRate > 0) {
          heartRateSum += heartRate;
          heartRateChart.addValue(0, dist, heartRate);
          heartRateAvg = heartRateSum / pointCount;
          heartRateChart.addValue(1, dist, heartRateAvg);
        }
        if (cadence > 0) {
          cadenceSum += cadence;
          cadenceAvg = cadenceSum / pointCount;
          cadenceChart.addValue(0, dist, cadence);
          cadenceChart.addValue(1, dist, cadenceAvg);
        }
        if (power > 0) {
          powerSum += power;
          powerAvg = powerSum / pointCount;
        }
      }
    }
    else {
      // still within the accuracy radius: the time counts as break
      if (!silentMode && currentBreak < breakThreshold && currentBreak + pointInterval >= breakThreshold)
        playSignal(6, false);
      currentBreak += pointInterval;
      refreshLayout();
      return;
    }

    // Both accepted branches reach this point, so the interval, the distance and prevLocation
    // advance together.
    movingTime += pointInterval;
    distance += pointDistance;
    prevLocation = lastLocation;
    // After 5000 ms of moving time the average is measured, e.g. 1200 in 400000 ms gives 3.0;
    // before that it equals speed.
    avgSpeed = movingTime > 5000 ? 1000 * distance / movingTime : speed;

    if (speed > maxSpeed) maxSpeed = speed;

    if (cadence > maxCadence) maxCadence = (int) cadence;

    if (heartRate > maxHeartRate)   maxHeartRate = heartRate;

    if (heartRate < minHeartRate || minHeartRate == 0) minHeartRate = heartRate;

    // The altitude steps use the same accuracy bound as the minimum step distance.
    smoothSample(0, accuracy);
    smoothSample(1, accuracy);

    if (pressureSensor != null)
      smoothSample(2, accuracy);

    // Slope extremes are only tracked after 30 of distance.
    if (distance > 30) {
      if (getSlope() > maxSlope) maxSlope = getSlope();

      if (getSlope() < minSlope) minSlope = getSlope();
    }

    if (altitudes[0] != -9999) altitudeChart.addValue(0, distance / 1000.0D, altitudes[0]);

    if (altitudes[1] != -9999) altitudeChart.addValue(1, distance / 1000.0D, altitudes[1]);

    if (pressureSensor != null && altitudes[2] != -9999) {
      altitudeChart.addValue(2, distance / 1000.0D, altitudes[2]);
    }

    refreshLayout();
  }
}
