/*
 * Rebuilds the tone spinner each time an event is picked. The config arrays spinnerPrompts,
 * spinnerValues and spinnerModes are indexed by the event position, so each must be at least as
 * long as the event list. Position 0 swaps in the ECG adapter and position 1 the theetone adapter;
 * each offers two choices, chosen by whether the stored mode is "silent". Every other position
 * uses the tone adapter and looks up the stored sound title by name.
 */
package com.cyratia.stracks;

import android.view.View;
import android.widget.AdapterView;

import com.cyratia.widgets.MySpinner;

class EventSelectionListener implements AdapterView.OnItemSelectedListener
{
 final sTracksConfig config;
 final sTracksConfig.SpinnerOptions eventAdapter;
 final MySpinner toneSpinner;

 final String[] soundTitles;
 final sTracksConfig.SpinnerOptions toneAdapter;
 final sTracksConfig.SpinnerOptions ecgAdapter;
 final sTracksConfig.SpinnerOptions theetoneAdapter;
 
 EventSelectionListener (sTracksConfig config, sTracksConfig.SpinnerOptions eventAdapter, 
        MySpinner toneSpinner, sTracksConfig.SpinnerOptions toneAdapter,
        sTracksConfig.SpinnerOptions ecgAdapter,
        sTracksConfig.SpinnerOptions theetoneAdapter,
        String[] soundTitles)
 { this.config = config;
   this.eventAdapter = eventAdapter; this.toneSpinner = toneSpinner; this.toneAdapter = toneAdapter;
   this.ecgAdapter = ecgAdapter; this.theetoneAdapter = theetoneAdapter;
   this.soundTitles = soundTitles;
 }

 /**
  * Rebuilds the tone spinner for the selected event and preselects its stored sound.
  */
 public void onItemSelected (AdapterView<?> parent, View view, int pos, long id)
 { eventAdapter.select (pos);
   toneSpinner.setPrompt (config.spinnerPrompts[pos]);
   // A null stored title falls back to defaultSpinnerValue, so the equals call in the search below
   // is not made on null unless the default itself is null.
   String soundTitle = config.spinnerValues[pos];
   // For positions 0 and 1, spinnerModes[pos] must not be null, because equals is called on it.
   String soundFile = config.spinnerModes[pos];
   if (soundTitle == null) soundTitle = config.defaultSpinnerValue;
   // The tone adapter's selected index is reset to 0 for every event, even when one of the other
   // two adapters is about to be shown.
   toneAdapter.selected = 0;
   if (pos == 0)
   { toneSpinner.setAdapter (ecgAdapter);
     // A stored mode of "silent" selects item 0; any other mode selects item 1.
     if (soundFile.equals ("silent")) toneSpinner.setSelection (0,true);
     else toneSpinner.setSelection (1,true);
   }
   else if (pos == 1)
   { toneSpinner.setAdapter (theetoneAdapter);
     if (soundFile.equals ("silent")) toneSpinner.setSelection (0,true);
     else toneSpinner.setSelection (1,true);
   }
   else
   { toneSpinner.setAdapter (toneAdapter);
     // Index k is used directly as the spinner position, so soundTitles must be in the same order
     // as the tone adapter's items. For example, a stored title equal to soundTitles[3] selects
     // item 3. If no title matches, the selection stays wherever setAdapter left it.
     for (int k = 0; k<soundTitles.length; k++)
     if (soundTitle.equals (soundTitles[k]))
     { toneSpinner.setSelection (k,true); break; }
   }
 }

 public void onNothingSelected (AdapterView<?> parent) { }
}
