/*
 * Builds and shows the sound settings dialog. It collects built-in and installed notification
 * sounds into parallel lists, with keys in soundFiles and titles in soundNames, uses them to label
 * each event's stored sound, and fills the text fields and checkbox from sTracksConfig. The
 * spinner listeners write sound choices into config as soon as they are picked, while the OK
 * button's ConfigSaveClickListener copies the numbers and checkbox back and saves.
 */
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

class SoundSettingsTask extends sTracksConfig.ConfigEntry {
    final sTracksConfig config;

    SoundSettingsTask(sTracksConfig config, String label) {
        // ConfigEntry is an inner class of sTracksConfig, so its enclosing instance is given
        // explicitly with config.super.
        config.super(label);
        this.config = config;
    }

    @Override
    public void open() {
        // create dialog view
        DialogBuilder b = new DialogBuilder(config, config.soundSettingsTitle);
        b.setLayout(R.layout.soundsettings);
        b.setExtraButton(-1, null);
        config.addHelpLink(b, "acoustic_signals.html");
        View view = b.findView(R.id.soundscontent);

        // create list of sound definitions
        ArrayList<String> soundNames = new ArrayList<>();
        // soundNames and soundFiles stay in step: entry i of each describes the same sound, so
        // every add to one needs an add to the other.
        ArrayList<String> soundFiles = new ArrayList<>();
        // config is the context RingtoneManager works in; TYPE_NOTIFICATION limits the cursor
        // below to notification sounds.
        RingtoneManager manager = new RingtoneManager(config);
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);
        // The order of these built-in entries is relied on by ToneSelectionListener, where row
        // 3 is ecg and row 4 is theetone.
        soundNames.add(config.silentLabel);
        soundFiles.add("silent");
        soundNames.add(config.ttsLabel);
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
        // Installed sounds follow the ten built-in entries, so the first one lands at index 10.
        while (cursor.moveToNext()) {
            String titleStr = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            String uriStr = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
            String idStr = cursor.getString(RingtoneManager.ID_COLUMN_INDEX);
            soundNames.add(titleStr);
            // The key is the sound's URI, with the id appended when "/" plus the id does not occur
            // in it. For example, URI "X" with id "7" becomes "X/7".
            if (uriStr.indexOf("/" + idStr) == -1) uriStr += "/" + idStr;
            soundFiles.add(uriStr);
        }
        // soundTitles is an array copy of soundNames, so its indices match soundFiles too.
        String[] soundTitles = new String[soundNames.size()];
        for (int i = 0; i < soundNames.size(); i++) soundTitles[i] = soundNames.get(i);
        // Each event is labelled with the title of its stored sound, also when the preferences gave it.
        for (int i = 0; i < config.eventSounds.length; i++) {
            // Matching is by exact key; a stored key not in the list gives -1 and leaves that
            // event's label unchanged.
            int k = soundFiles.indexOf(config.eventSounds[i]);
            if (k >= 0) config.eventSoundLabels[i] = soundTitles[k];
        }

        // fill list of text labels
        TextView rangeHeading = view.findViewById(R.id.rheading);
        rangeHeading.setText(config.rangeLabel);
        EditText rangeField = view.findViewById(R.id.range);
        // Each field shows the current config value as decimal text; ConfigSaveClickListener reads
        // the same six fields back on OK.
        rangeField.setText("" + config.signalRange);
        TextView numberHeading = view.findViewById(R.id.noheading);
        numberHeading.setText(config.numberLabel);
        EditText numberField = view.findViewById(R.id.number);
        numberField.setText("" + config.signalNumber);
        TextView percentageHeading = view.findViewById(R.id.pheading);
        percentageHeading.setText(config.percentageLabel);
        EditText percentageField = view.findViewById(R.id.percentage);
        percentageField.setText("" + config.signalPercentage);
        TextView time1Heading = view.findViewById(R.id.t1label);
        time1Heading.setText(config.timeLabel + " 1");
        EditText time1Field = view.findViewById(R.id.time1);
        time1Field.setText("" + config.signalTimes[0]);
        TextView time2Heading = view.findViewById(R.id.t2label);
        time2Heading.setText(config.timeLabel + " 2");
        EditText time2Field = view.findViewById(R.id.time2);
        time2Field.setText("" + config.signalTimes[1]);
        TextView time3Heading = view.findViewById(R.id.t3label);
        time3Heading.setText(config.timeLabel + " 3");
        EditText time3Field = view.findViewById(R.id.time3);
        time3Field.setText("" + config.signalTimes[2]);

        // add checkbox
        CheckBox watchBox = b.findCheckBox(R.id.usewatch);
        // setTextSize with a bare number uses scaled pixels; the leading spaces on the label put a
        // gap after the box.
        watchBox.setTextSize(19);
        watchBox.setText("  " + config.useWatchLabel);
        watchBox.setChecked(config.useWatch);

        // create spinners for event/sound selection
        sTracksConfig.SpinnerOptions eventAdapter = config.new SpinnerOptions(config, config.eventNames, config.eventSoundNames);
        eventAdapter.setTextSize(DialogBuilder.fontSizes[config.fontSizeIndex]);
        eventAdapter.itemPadding = 20;
        // Every adapter starts with row 0 selected.
        eventAdapter.select(0);
        sTracksConfig.SpinnerOptions toneAdapter = config.new SpinnerOptions(config, soundTitles);
        toneAdapter.setTextSize(DialogBuilder.fontSizes[config.fontSizeIndex]);
        toneAdapter.itemPadding = 20;
        toneAdapter.select(0);
        // The two-entry lists have silent as row 0 and the named tone as row 1;
        // ToneSelectionListener turns row 1 into soundFiles index 3 or 4.
        sTracksConfig.SpinnerOptions ecgAdapter = config.new SpinnerOptions(config, new String[]{config.silentLabel, "ECG"});
        ecgAdapter.setTextSize(DialogBuilder.fontSizes[config.fontSizeIndex]);
        ecgAdapter.itemPadding = 20;
        ecgAdapter.select(0);
        sTracksConfig.SpinnerOptions theetoneAdapter = config.new SpinnerOptions(config, new String[]{config.silentLabel, "Theetone"});
        theetoneAdapter.setTextSize(DialogBuilder.fontSizes[config.fontSizeIndex]);
        theetoneAdapter.select(0);
        Spinner spinner = view.findViewById(R.id.event);
        spinner.setAdapter(eventAdapter);
        spinner.setPrompt("Event");
        MySpinner tone = view.findViewById(R.id.tone);
        tone.setAdapter(toneAdapter);
        tone.setPrompt("Sound");
        spinner.setOnItemSelectedListener(new EventSelectionListener(config, eventAdapter, tone, toneAdapter, ecgAdapter, theetoneAdapter, soundTitles));
        // Argument order matters. ecgAdapter and theetoneAdapter are the two-entry lists and
        // toneAdapter the full list. soundFiles supplies the keys and soundTitles the titles.
        tone.setOnItemSelectedListener(new ToneSelectionListener(config, spinner, ecgAdapter, theetoneAdapter, toneAdapter, soundFiles, soundTitles));

        // install save / cancel listeners
        b.setOnCancelListener(new EmptyCancelListener(config));
        // These arguments follow ConfigSaveClickListener's parameter order: the checkbox, range,
        // number and percentage, then times 1 to 3.
        b.setPositiveButton(config.okLabel, new ConfigSaveClickListener(config, watchBox, rangeField, numberField, percentageField, time1Field, time2Field, time3Field));
        // Cancel passes no listener; tone choices are written by ToneSelectionListener when
        // picked, not by the OK handler.
        b.setNegativeButton(config.cancelLabel, null);

        // show dialog
        b.showDialog();
    }
}
