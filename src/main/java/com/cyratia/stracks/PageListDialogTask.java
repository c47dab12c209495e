/*
 * Builds and shows a dialog with one row per data page. Each row holds a check box seeded from
 * pageEnabled, the page title, and a settings button tagged with the page index. The title and
 * button start enabled only if the page is. The first page's box is forced on and locked. On OK
 * the whole check box array goes to PageListOkListener; Cancel has no listener.
 */
package com.cyratia.stracks;

import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

class PageListDialogTask extends sTracksConfig.ConfigEntry
{
 final sTracksConfig config;

 PageListDialogTask (sTracksConfig config, String name)
 { config.super (name);
   this.config = config;
 }

 public void execute()
 {
  // pageTitles and pageEnabled must have at least pageCount entries; pageCount must be at least 1
  // for checkboxes[0].
  int pageCount = config.pageViews.length;

  // The arrays are sized to the page count, so index j lines up with pageViews, pageTitles and
  // pageEnabled.
  final CheckBox[] checkboxes = new CheckBox[pageCount];
  final ImageButton[] imageButtons = new ImageButton[pageCount];
  final dialogs.DialogBuilder dialog = new dialogs.DialogBuilder (config);
  dialog.setIcon (R.drawable.icon);
  dialog.setTitle (config.dataPagesTitle);
  config.setHelpPage (dialog,"data_pages.html");

  LinearLayout layout = new LinearLayout (config);
  layout.setOrientation (LinearLayout.VERTICAL);
  // Ten dp of padding on the left, top and right, and none at the bottom.
  int m = config.dpToPx (10);
  layout.setPadding (m,m,m,0);

  for (int j=0; j<config.pageViews.length; j++)
  { TextView titleText = dialog.newTextView();
    titleText.setTextSize (19);
    // The two leading spaces separate the title from its check box.
    titleText.setText ("  "+config.pageTitles[j]);
    titleText.setSingleLine (true);
    imageButtons[j] = new ImageButton (dialog.getContext());
    imageButtons[j].setImageResource (R.drawable.ic_menu_more);
    // The listener is built without a page index, so the row's index travels on the button as its
    // tag.
    imageButtons[j].setTag (j);
    imageButtons[j].setOnClickListener (new PageSettingsClickListener (config,dialog));
    checkboxes[j] = dialog.newCheckBox();
    checkboxes[j].setChecked (config.pageEnabled[j]);
    checkboxes[j].setTextSize (17);
    checkboxes[j].setOnCheckedChangeListener (new PageCheckedListener (config,titleText));
    LinearLayout listEntry = new LinearLayout (config);
    listEntry.setOrientation (LinearLayout.HORIZONTAL);
    listEntry.addView (checkboxes[j]);
    listEntry.addView (titleText);
    config.setLayoutWeight (titleText,1.0f);
    listEntry.addView (imageButtons[j]);
    config.setViewWidth (imageButtons[j],25);
    layout.addView (listEntry);
    config.setTopMargin (listEntry,2);
    config.setBottomMargin (listEntry,2);
    // Both views follow the box's initial state. For example, a page with pageEnabled false starts
    // with a greyed title and an inactive settings button.
    titleText.setEnabled (checkboxes[j].isChecked());
    imageButtons[j].setEnabled (checkboxes[j].isChecked());
  }

  // first page always enabled
  checkboxes[0].setChecked (true);
  // Disabling the box stops the user from unticking the first page. pageEnabled[0] is also set
  // true right away, before OK is pressed.
  checkboxes[0].setEnabled (false);
  config.pageEnabled[0] = true;

  dialog.setView (layout);
  dialog.setPositiveButton (config.okLabel, new PageListOkListener (config,checkboxes));
  // The negative button gets a null listener, so only the OK listener receives the check boxes.
  dialog.setNegativeButton (config.cancelLabel,null);
  dialog.setOnCancelListener (new EmptyCancelListener (config));
  dialog.show();
 }
}
