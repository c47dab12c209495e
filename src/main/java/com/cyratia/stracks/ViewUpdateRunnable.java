/*
 * Runnable with two jobs, chosen by the constructor. Mode 0 labels and styles a check box,
 * attaches a CheckChangedListener that points back to this runnable, and adds the box to the
 * owner's list layout. Mode 1 builds a URL, appending the user name when it is not empty. It then
 * logs the URL, dismisses the owner's dialog and starts WebViewActivity with "url" and "bookmarks"
 * extras.
 */
package com.cyratia.stracks;

import android.content.Intent;
import android.widget.CheckBox;

import com.cyratia.activity.WebViewActivity;

class ViewUpdateRunnable implements Runnable
{
 public final int mode;
 final Object target;
 final Object box;
 final String text;

 public ViewUpdateRunnable (sTracksDialog.CheckListOwner owner, CheckBox box, String text)
 { this.mode = 0; this.target = owner;
   this.box = box; this.text = text; }

 public ViewUpdateRunnable (sTracksDialog.WebViewOwner owner, String url, String titles)
 { this.mode = 1; this.target = owner;
   // In this mode, text holds the URL and box holds the bookmark titles string, which is why run
   // casts box to String.
   this.text = url; this.box = titles; }

 public void run()
 { switch (mode)
   { case 0:
     { ((CheckBox)box).setText (" "+text);
       ((CheckBox)box).setTypeface (((sTracksDialog.CheckListOwner)target).typeface);
       ((CheckBox)box).setTextSize (17);
       ((CheckBox)box).setOnCheckedChangeListener (new CheckChangedListener (this));
       ((sTracksDialog.CheckListOwner)target).listLayout.addView ((CheckBox)box);
       return;
     }
     default:
     { String url = this.text;
       // The user name is appended directly; for example, a text of "X" and a user name of "user1"
       // give "Xuser1".
       if (!((sTracksDialog.WebViewOwner)target).outer.userName.equals ("")) url += ((sTracksDialog.WebViewOwner)target).outer.userName;
       ((sTracksDialog.WebViewOwner)target).outer.log ("WebView: "+"url = "+url);
       Intent outIntent = new Intent (((sTracksDialog.WebViewOwner)target).outer.context,WebViewActivity.class);
       outIntent.putExtra ("url",url);
       outIntent.putExtra ("bookmarks",((String)box));
       ((sTracksDialog.WebViewOwner)target).dialog.dismiss();
       ((sTracksDialog.WebViewOwner)target).outer.startActivity (outIntent);
       return;
     }
   }
 }
}
