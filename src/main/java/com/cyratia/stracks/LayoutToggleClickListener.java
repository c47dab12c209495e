package com.cyratia.stracks;

import android.view.View;

class LayoutToggleClickListener implements View.OnClickListener {
    final sTracksLayout layout;

    LayoutToggleClickListener(sTracksLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {
        if (layout.locked) return;
        // In edit mode a tap calls stopLayoutEdit(true). Otherwise it runs action 1.
        if (layout.editMode) layout.stopLayoutEdit(true);
        else layout.runAction(1);
    }
}
