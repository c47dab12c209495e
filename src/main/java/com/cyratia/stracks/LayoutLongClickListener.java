/*
 * Handles a long press on the layout. When unlocked it vibrates, then in edit mode asks whether to
 * reset the current page to default fields; otherwise it runs action 3.
 */
package com.cyratia.stracks;

import android.view.View;

import dialogs.DialogBuilder;

class LayoutLongClickListener implements View.OnLongClickListener {
    final sTracksLayout layout;

    LayoutLongClickListener(sTracksLayout layout) {
        this.layout = layout;
    }

    @Override
    public boolean onLongClick(View v) {
        if (layout.locked) return true;
        layout.vibrate(50);
        if (layout.editMode) {
            int page = layout.currentPage;
            String title = layout.pageTitles[page];
            DialogBuilder b = new DialogBuilder(layout, title);
            // Only the exact language value "Deutsch" gets the German text; any other value gets
            // English.
            if (layout.language.equals("Deutsch")) {
                b.setMessage("Layout auf Standardfelder zurücksetzen ?");
            } else {
                b.setMessage("Reset layout to default fields ?");
            }
            b.setPositiveButton(layout.okLabel, new LayoutResetClickListener(layout, page));
            // With resetAllEnabled the negative button becomes an "all" choice handled by
            // LayoutResetAllClickListener; without it, the button cancels with no listener.
            if (layout.resetAllEnabled) {
                b.setNegativeButton(layout.allLabel, new LayoutResetAllClickListener(layout, page));
            } else {
                b.setNegativeButton(layout.cancelLabel, null);
            }
            b.show();
        } else {
            layout.runAction(3);
        }
        return true;
    }
}
