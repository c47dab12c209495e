package com.cyratia.stracks;

import android.view.View;

/**
 * The "Translate" link on the map page switches the screen's language between English and German.
 */
class TranslateClickListener implements View.OnClickListener
{
 final sTracksLayout layout;

 TranslateClickListener (sTracksLayout layout)
 { this.layout = layout; }

 public void onClick (View v)
 {
  layout.language = layout.language.equals("Deutsch") ? "English" : "Deutsch";
  layout.saveSettings(true);
  layout.showToast(layout.language);
 }
}
