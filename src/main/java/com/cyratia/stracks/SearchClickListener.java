/*
 * Builds a search dialog with a street field above a city field. OK passes both fields and a new
 * Geocoder to GeocodeSearchListener.
 */
package com.cyratia.stracks;

import android.location.Geocoder;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import dialogs.DialogBuilder;

class SearchClickListener implements View.OnClickListener
{
 final sTracksLayout layout;

 SearchClickListener (sTracksLayout layout)
 { this.layout = layout; }

 /**
  * The map's search button asks for a place; OK finds it and centres the map on it.
  */
 public void onClick (View v)
 {
  DialogBuilder d = new DialogBuilder (layout, "Search");
  EditText street = d.newEditText ();
  street.setHint ("Street");
  EditText city = d.newEditText ();
  city.setHint ("City");
  // The two fields share one vertical layout because the dialog takes a single view.
  LinearLayout ll = new LinearLayout (layout);
  ll.setOrientation (LinearLayout.VERTICAL);
  ll.addView (street);
  ll.addView (city);
  d.setView (ll);
  d.setPositiveButton (layout.okLabel, new GeocodeSearchListener (layout, street, city, new Geocoder (layout)));
  d.setNegativeButton (layout.cancelLabel, null);
  // The dialog opens with the keyboard up, so typing can start at once.
  d.showWithKeyboard ();
 }
}
