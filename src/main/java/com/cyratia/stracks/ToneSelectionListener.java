package com.cyratia.stracks;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.ArrayList;

class ToneSelectionListener implements AdapterView.OnItemSelectedListener {

    final sTracksConfig config;
    final Spinner spinner;
    final sTracksConfig.SpinnerOptions firstAdapter, secondAdapter, thirdAdapter;
    final ArrayList soundNames;
    final String[] soundPaths;

    ToneSelectionListener(sTracksConfig config, Spinner spinner,
                              sTracksConfig.SpinnerOptions adapter0,
                              sTracksConfig.SpinnerOptions adapter1,
                              sTracksConfig.SpinnerOptions adapter2,
                      ArrayList soundNames, String[] sounds) {
        this.config = config;
        this.spinner = spinner;
        firstAdapter = adapter0;
        secondAdapter = adapter1;
        thirdAdapter = adapter2;
        this.soundNames = soundNames;
        this.soundPaths = sounds;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // index is the event spinner's position. position is the row picked in the tone spinner.
        int index = spinner.getSelectedItemPosition();
        if (index == 0) {
            firstAdapter.select(position);
            // Event 0 uses a two-entry list. Its second row maps to full-list row 3, the ecg
            // entry.
            if (position == 1) position = 3;
        }
        else if (index == 1) {
            secondAdapter.select(position);
            // Event 1 maps its second row to full-list row 4, the theetone entry.
            if (position == 1) position = 4;
        }
        else thirdAdapter.select(position);
        // The first callback only increments the counter, so the initial selection is neither
        // stored nor played.
        if (thirdAdapter.selectionCount++ == 0) return;
        String file = (String) soundNames.get(position);
        // The choice is stored in config at once, before OK or Cancel.
        config.eventSoundFiles[index] = file;
        config.eventSoundNames[index] = soundPaths[position];
        if (position == 1 && index == 0) file = "ecg";
        if (position == 1 && index == 1) file = "theetone";
        // A tts choice becomes spoken text. Events 10 and 9 get fixed sample distances; the others
        // speak the event name.
        if (file.equals("tts")) {
            if (index == 10) file = "tts:" + config.meterAnnouncement + ":" + "100 Meter";
            else if (index == 9) file = "tts:" + config.kilometerAnnouncement + ":" + "10 Kilometer";
            else file = "tts:" + config.eventNames[index];
        }
        config.playSound(file, false);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
