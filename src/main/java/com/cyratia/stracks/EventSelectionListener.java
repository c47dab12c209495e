package com.cyratia.stracks;

import android.view.View;
import android.widget.AdapterView;

import com.cyratia.widgets.MySpinner;

class EventSelectionListener implements AdapterView.OnItemSelectedListener
{
 final sTracksConfig config;
 final sTracksConfig.SpinnerOptions handler;
 final MySpinner spinner;

 final String[] values;
 final sTracksConfig.SpinnerOptions adapter;
 final sTracksConfig.SpinnerOptions silentAdapter;
 final sTracksConfig.SpinnerOptions altAdapter;
 
 EventSelectionListener (sTracksConfig config, sTracksConfig.SpinnerOptions handler, 
        MySpinner spinner, sTracksConfig.SpinnerOptions adapter,
        sTracksConfig.SpinnerOptions silentAdapter,
        sTracksConfig.SpinnerOptions altAdapter,
        String[] values)
 { this.config = config;
   this.handler = handler; this.spinner = spinner; this.adapter = adapter;
   this.silentAdapter = silentAdapter; this.altAdapter = altAdapter;
   this.values = values;
 }

 /**
  * Rebuilds the value spinner for the selected item and preselects its stored value.
  */
 public void onItemSelected (AdapterView<?> parent, View view, int pos, long id)
 { handler.select (pos);
   spinner.setPrompt (config.spinnerPrompts[pos]);
   String s1 = config.spinnerValues[pos];
   String s2 = config.spinnerModes[pos];
   // A missing value falls back to the default; spinnerModes[pos] has no fallback and must be
   // non-null for items 0 and 1.
   if (s1 == null) s1 = config.defaultSpinnerValue;
   // Reset before swapping adapters.
   adapter.selected = 0;
   if (pos == 0)
   { spinner.setAdapter (silentAdapter);
     // Items 0 and 1 use two-entry adapters: entry 0 for "silent", entry 1 for any other mode.
     if (s2.equals ("silent")) spinner.setSelection (0,true);
     else spinner.setSelection (1,true);
   }
   else if (pos == 1)
   { spinner.setAdapter (altAdapter);
     if (s2.equals ("silent")) spinner.setSelection (0,true);
     else spinner.setSelection (1,true);
   }
   else
   { spinner.setAdapter (adapter);
     // Selects the first entry equal to the value; with no match the selection is left unchanged.
     for (int k = 0; k<values.length; k++)
     if (s1.equals (values[k]))
     { spinner.setSelection (k,true); break; }
   }
 }

 public void onNothingSelected (AdapterView<?> parent) { }
}
