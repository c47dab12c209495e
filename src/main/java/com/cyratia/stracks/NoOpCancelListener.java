/*
 * Cancel listener whose handler has an empty body, so cancelling runs nothing here.
 */
package com.cyratia.stracks;

class NoOpCancelListener implements android.content.DialogInterface.OnCancelListener {
    NoOpCancelListener(sTracksConfig config) {}
    @Override
    public void onCancel(android.content.DialogInterface dialog) {}
}
