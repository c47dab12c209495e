/*
 * Ignores a long press while the layout is locked; otherwise it vibrates, then shows the config
 * page help in edit mode or runs action 4.
 */
package com.cyratia.stracks;

import android.view.View;

class LayoutConfigLongClickListener implements View.OnLongClickListener {
    final sTracksLayout layout;

    LayoutConfigLongClickListener(sTracksLayout layout) {
        this.layout = layout;
    }

    @Override
    public boolean onLongClick(View v) {
        if (layout.locked) return true;
        layout.vibrate(50);
        if (layout.editMode) layout.showHelp("config_page.html");
        else layout.runAction(4);
        return true;
    }
}
