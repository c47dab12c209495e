package com.cyratia.stracks;

import android.database.Cursor;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyratia.widgets.MySpinner;

import dialogs.DialogBuilder;

import java.util.ArrayList;

/**
 * Config entry that opens the sound dialog: a sound for each event, signal range, count,
 * percentage, three times and the watch option.
 */
class SoundSettingsTask extends sTracksConfig.ConfigEntry {
    final sTracksConfig config;

    SoundSettingsTask(sTracksConfig config, String label) {
        // ConfigEntry is an inner class of sTracksConfig, so the outer instance is supplied
        // through config.super.
        config.super(label);
        this.config = config;
    }

    @Override
    public void open() {
        sTracksConfig r = config;

        // create dialog view
        DialogBuilder b = new DialogBuilder(r, r.soundSettingsTitle);
        b.setLayout(R.layout.soundsettings);
        b.setExtraButton(-1, null);
        r.addHelpLink(b, "acoustic_signals.html");
        View view = b.findView(R.id.soundscontent);

        // create list of sound definitions
        ArrayList<String> soundNames = new ArrayList<>();
        ArrayList<String> soundFiles = new ArrayList<>();
        RingtoneManager manager = new RingtoneManager(r);
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);
        // The order of these built-in entries is relied on by ToneSelectionListener, where row
        // 3 is ecg and row 4 is theetone.
        soundNames.add(r.silentLabel);
        soundFiles.add("silent");
        soundNames.add(r.ttsLabel);
        soundFiles.add("tts");
        soundNames.add("Beep");
        soundFiles.add("beep");
        soundNames.add("ECG");
        soundFiles.add("ecg");
        soundNames.add("Theetone");
        soundFiles.add("theetone");
        soundNames.add("Arcturus");
        soundFiles.add("arcturus");
        soundNames.add("Soft Bell");
        soundFiles.add("soft_bell");
        soundNames.add("Kuhglocken");
        soundFiles.add("cowbell");
        soundNames.add("Adlerschrei");
        soundFiles.add("hawkcall");
        soundNames.add("Jodeln");
        soundFiles.add("jodel");

        // add installed notification sounds
        Cursor cursor = manager.getCursor();
        // Installed notification sounds follow the built-in ones, keyed by URI.
        while (cursor.moveToNext()) {
            String titleStr = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            String uriStr = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
            String idStr = cursor.getString(RingtoneManager.ID_COLUMN_INDEX);
            soundNames.add(titleStr);
            // The row id is appended unless "/id" already appears. For id 42, "/42" is added when
            // the URI lacks it.
            if (uriStr.indexOf("/" + idStr) == -1) uriStr += "/" + idStr;
            soundFiles.add(uriStr);
        }
        // The spinner adapter needs a plain array, so the titles are copied.
        String[] soundTitles = new String[soundNames.size()];
        for (int i = 0; i < soundNames.size(); i++) soundTitles[i] = soundNames.get(i);
        // Each event is labelled with the title of its stored sound, also when the preferences gave it.
        for (int i = 0; i < r.eventSounds.length; i++) {
            int k = soundFiles.indexOf(r.eventSounds[i]);
            if (k >= 0) r.eventSoundLabels[i] = soundTitles[k];
        }

        // fill list of text labels
        TextView label = view.findViewById(R.id.rheading);
        label.setText(r.rangeLabel);
        EditText edit = view.findViewById(R.id.range);
        edit.setText("" + r.signalRange);
        TextView labell = view.findViewById(R.id.noheading);
        labell.setText(r.numberLabel);
        EditText editl = view.findViewById(R.id.number);
        editl.setText("" + r.signalNumber);
        TextView labelp = view.findViewById(R.id.pheading);
        labelp.setText(r.percentageLabel);
        EditText editp = view.findViewById(R.id.percentage);
        editp.setText("" + r.signalPercentage);
        TextView labelt1 = view.findViewById(R.id.t1label);
        labelt1.setText(r.timeLabel + " 1");
        EditText edit1 = view.findViewById(R.id.time1);
        edit1.setText("" + r.signalTimes[0]);
        TextView labelt2 = view.findViewById(R.id.t2label);
        labelt2.setText(r.timeLabel + " 2");
        EditText edit2 = view.findViewById(R.id.time2);
        edit2.setText("" + r.signalTimes[1]);
        TextView labelt3 = view.findViewById(R.id.t3label);
        labelt3.setText(r.timeLabel + " 3");
        EditText edit3 = view.findViewById(R.id.time3);
        edit3.setText("" + r.signalTimes[2]);

        // add checkbox
        CheckBox cb = b.findCheckBox(R.id.usewatch);
        cb.setTextSize(19);
        cb.setText("  " + r.useWatchLabel);
        cb.setChecked(r.useWatch);

        // create spinners for event/sound selection
        sTracksConfig.SpinnerOptions adapter0 = r.new SpinnerOptions(r, r.eventNames, r.eventSoundNames);
        // fontSizeIndex must be a valid index into DialogBuilder.fontSizes.
        adapter0.setTextSize(DialogBuilder.fontSizes[r.fontSizeIndex]);
        adapter0.itemPadding = 20;
        adapter0.select(0);
        sTracksConfig.SpinnerOptions adapter1 = r.new SpinnerOptions(r, soundTitles);
        adapter1.setTextSize(DialogBuilder.fontSizes[r.fontSizeIndex]);
        adapter1.itemPadding = 20;
        adapter1.select(0);
        sTracksConfig.SpinnerOptions adapter2 = r.new SpinnerOptions(r, new String[]{r.silentLabel, "ECG"});
        adapter2.setTextSize(DialogBuilder.fontSizes[r.fontSizeIndex]);
        adapter2.itemPadding = 20;
        adapter2.select(0);
        sTracksConfig.SpinnerOptions adapter3 = r.new SpinnerOptions(r, new String[]{r.silentLabel, "Theetone"});
        adapter3.setTextSize(DialogBuilder.fontSizes[r.fontSizeIndex]);
        adapter3.select(0);
        Spinner spinner = view.findViewById(R.id.event);
        spinner.setAdapter(adapter0);
        spinner.setPrompt("Event");
        MySpinner tone = view.findViewById(R.id.tone);
        tone.setAdapter(adapter1);
        tone.setPrompt("Sound");
        spinner.setOnItemSelectedListener(new EventSelectionListener(r, adapter0, tone, adapter1, adapter2, adapter3, soundTitles));
        // Argument order matters. adapter2 and adapter3 become the two-entry lists and adapter1
        // the full list. soundFiles supplies the keys and soundTitles the titles.
        tone.setOnItemSelectedListener(new ToneSelectionListener(r, spinner, adapter2, adapter3, adapter1, soundFiles, soundTitles));

        // install save / cancel listeners
        b.setOnCancelListener(new EmptyCancelListener(r));
        // Only OK parses and saves the text fields and checkbox. Sound choices are already in
        // config, so Cancel does not undo them.
        b.setPositiveButton(r.okLabel, new ConfigSaveClickListener(r, cb, edit, editl, editp, edit1, edit2, edit3));
        b.setNegativeButton(r.cancelLabel, null);

        // show dialog
        b.showDialog();
    }
}
