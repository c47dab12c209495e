/*
 * Starts GPS playback of a recorded file. On a dialog button it reads speed, accuracy and start
 * position from the inputs and logs the request. It then sends GpsService a "play" command with
 * those values and the skip checkbox state.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cyratia.service.GpsService;

import util.TextBuilder;

class PlaybackDialogListener implements DialogInterface.OnClickListener {

  final sTracksDialog dialog;
  final EditText speedInput;
  final EditText accuracyInput;
  final EditText startInput;
  final CheckBox skipCheckBox;
  final String fileName;
  
  PlaybackDialogListener(sTracksDialog dialog, EditText speedInput, EditText accuracyInput, 
      EditText startInput, CheckBox skipCheckBox, String fileName) 
  {
    this.dialog = dialog;
    this.speedInput = speedInput;
    this.accuracyInput = accuracyInput;
    this.startInput = startInput;
    this.skipCheckBox = skipCheckBox;
    this.fileName = fileName;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int which) {       
    // The second arguments are the defaults passed to readFloat and readInt: speed 1, accuracy 5
    // and start 0.
    float speed = dialog.readFloat(speedInput.getText(), 1f);
    float accuracy = dialog.readFloat(accuracyInput.getText(), 5f);
    int start = dialog.readInt(startInput.getText(), 0);
    boolean skip = skipCheckBox.isChecked();
    // Only the file name and speed are logged. Accuracy, start and skip go to the service without
    // a log entry.
    dialog.log(TextBuilder.start("play: file = ").append(fileName)
        .append("  speed = ").append(speed).toString());
    // Every parameter travels as a named extra, and "cmd" selects the play action in the service.
    Intent intent = new Intent(dialog.appContext, GpsService.class);
    intent.putExtra("cmd", "play");
    intent.putExtra("skip", skip);
    intent.putExtra("file", fileName);
    intent.putExtra("speed", speed);
    intent.putExtra("start", start);
    intent.putExtra("accuracy", accuracy);
    dialog.startService(intent);
  }
  
}
