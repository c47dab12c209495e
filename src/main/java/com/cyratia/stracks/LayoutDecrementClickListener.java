/*
 * In edit mode a tap lowers the current page's pageLayout value and rebuilds that page; otherwise
 * it runs action 0.
 */
package com.cyratia.stracks;

import android.view.View;

class LayoutDecrementClickListener implements View.OnClickListener {
    final sTracksLayout layout;

    LayoutDecrementClickListener(sTracksLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {
        if (layout.locked) return;
        if (layout.editMode) {
            int page = layout.currentPage;
            // Pages 0 to 2 keep at least 1, while later pages may reach 0. Page 3 at 1 drops to 0,
            // but page 2 at 1 stays.
            int min = (page <= 2) ? 1 : 0;
            if (layout.pageLayout[page] > min) {
                layout.pageLayout[page]--;
                layout.buildPage(page);
            }
        } else {
            layout.runAction(0);
        }
    }
}
