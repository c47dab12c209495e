/*
 * Background task whose UI-thread step runs a UiPostRunnable on the host owner's UI thread. On
 * versions before KitKat, postOnUiThread does nothing.
 */
package com.cyratia.share.activity;

import android.os.Build;

import com.cyratia.activity.WebViewActivity;

import tasks.BackgroundTask;

class WebViewUiTask extends BackgroundTask {

  final WebViewActivity.WebViewActivityHost host;
  
  WebViewUiTask(WebViewActivity.WebViewActivityHost host) {
    this.host = host;
  }
  
  @Override
  public void postOnUiThread() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      host.owner.runOnUiThread(new UiPostRunnable(this));
  }
  
}
