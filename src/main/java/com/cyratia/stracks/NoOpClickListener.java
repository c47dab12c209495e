/*
 * Click listener with an empty onClick body, so a press runs no code here.
 */
package com.cyratia.stracks;

class NoOpClickListener implements android.content.DialogInterface.OnClickListener {
    NoOpClickListener(sTracksDialog t) {}
    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {}
}
