/*
 * Background task that sleeps for two seconds, ignoring any interruption, then calls
 * calibrate(true, -1.0F) on the barometer of the given sTracksBasic.
 */
package com.cyratia.stracks;

import tasks.BackgroundTask;

class DelayedCalibrationTask extends BackgroundTask
{
  final sTracksBasic basic;

  DelayedCalibrationTask(sTracksBasic basic)
  {
    this.basic = basic;
  }

  @Override
  public void runInBackground() {
    try {
      Thread.sleep(2000L);
    } catch (InterruptedException ignored) {
    }
    basic.barometer.calibrate(true, -1.0F);
  }
}
