/*
 * Handles a pick in the sound spinner for the event chosen in the event spinner. It turns the
 * spinner row into an index into soundFiles, stores that sound's key and title for the event in
 * config, and plays it as a preview.
 */
package com.cyratia.stracks;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.ArrayList;

class ToneSelectionListener implements AdapterView.OnItemSelectedListener {

    final sTracksConfig config;
    final Spinner eventSpinner;
    final sTracksConfig.SpinnerOptions ecgAdapter, theetoneAdapter, toneAdapter;
    final ArrayList<String> soundFiles;
    final String[] soundTitles;

    ToneSelectionListener(sTracksConfig config, Spinner eventSpinner,
                              sTracksConfig.SpinnerOptions ecgAdapter,
                              sTracksConfig.SpinnerOptions theetoneAdapter,
                              sTracksConfig.SpinnerOptions toneAdapter,
                      ArrayList<String> soundFiles, String[] soundTitles) {
        this.config = config;
        this.eventSpinner = eventSpinner;
        this.ecgAdapter = ecgAdapter;
        this.theetoneAdapter = theetoneAdapter;
        this.toneAdapter = toneAdapter;
        this.soundFiles = soundFiles;
        this.soundTitles = soundTitles;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int index = eventSpinner.getSelectedItemPosition();
        // Events 0 and 1 use two-entry lists whose row 1 becomes soundFiles index 3 or 4. With
        // SoundSettingsTask's lists, event 0 row 1 stores "ecg" titled "ECG". Other events use the
        // full list, whose rows match soundFiles directly.
        if (index == 0) {
            ecgAdapter.select(position);
            if (position == 1) position = 3;
        }
        else if (index == 1) {
            theetoneAdapter.select(position);
            if (position == 1) position = 4;
        }
        else toneAdapter.select(position);
        // While toneAdapter.selectionCount is 0, the call only raises it and returns, so the first
        // selection stores and plays nothing.
        if (toneAdapter.selectionCount++ == 0) return;
        String file = soundFiles.get(position);
        config.eventSoundFiles[index] = file;
        config.eventSoundNames[index] = soundTitles[position];
        if (position == 1 && index == 0) file = "ecg";
        if (position == 1 && index == 1) file = "theetone";
        // A tts choice becomes spoken text: event 10 uses the meter announcement plus "100 Meter",
        // event 9 the kilometer one plus "10 Kilometer", and other events use their event name.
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
