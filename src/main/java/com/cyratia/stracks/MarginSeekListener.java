/*
 * Seek bar listener for the track margin. Each change stores the value in config.margin and shows
 * it in the label. Tracks are updated only on release, so redrawing happens once per drag.
 */
package com.cyratia.stracks;

import android.widget.SeekBar;
import android.widget.TextView;

class MarginSeekListener implements SeekBar.OnSeekBarChangeListener {

  final sTracksConfig config;
  final TextView label;
  
  MarginSeekListener(sTracksConfig config, TextView label) {
    this.config = config;
    this.label = label;
  }
  
  @Override
  public void onProgressChanged(SeekBar seekBar, int position, boolean user) {
    // The user flag is ignored, so programmatic progress changes also overwrite the margin.
    config.margin = position;
    label.setText(config.format(" %s  %d", "Margin", position));
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    for (int i = 0; i < config.tracks.length; i++) 
      config.updateTrack(i);
  }

}
