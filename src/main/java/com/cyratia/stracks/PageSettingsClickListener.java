/*
 * Opens a list of colour names for one page and copies the picked palette entry into that page's
 * colours. It then rebuilds that page and saves the layout.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;
import android.view.View;

import dialogs.DialogBuilder;

class PageSettingsClickListener implements View.OnClickListener
{
 static final String[] NAMES = { "Blue", "Navy", "Teal", "Dark teal", "Wine", "Maroon", "Light gray",
   "Gray", "Dark gray", "Black" };
 final sTracksConfig config;
 final DialogBuilder dialog;

 PageSettingsClickListener (sTracksConfig config, DialogBuilder dialog)
 { this.config = config; this.dialog = dialog; }

 /**
  * A page's "more" button picks its colours from the palette (names in colorPalette's order).
  */
 public void onClick (View v)
 {
  // The button's tag must hold the page index as an Integer.
  final int page = (Integer)v.getTag ();
  DialogBuilder d = new DialogBuilder (config, config.pageTitles[page]);
  // which is the picked row of NAMES and indexes colorPalette directly, so both must keep the same
  // order.
  d.setItems (NAMES, new DialogInterface.OnClickListener ()
  {
   public void onClick (DialogInterface ifc, int which)
   {
    // The page gets a clone of the entry, so it does not share the palette's own object.
    config.pageColors[page] = config.colorPalette[which].clone ();
    config.buildPage (page);
    config.saveLayout ();
   }
  });
  d.show ();
 }
}
