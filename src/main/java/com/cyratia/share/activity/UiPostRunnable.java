package com.cyratia.share.activity;

import android.view.View;

/**
 * Runs on the web view's UI thread and puts its window back into full-screen mode.
 */
class UiPostRunnable implements Runnable {

  final WebViewUiTask task;

  UiPostRunnable(WebViewUiTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    task.host.owner.getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
  }
}
