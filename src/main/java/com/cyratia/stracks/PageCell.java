package com.cyratia.stracks;

import android.os.Handler;
import android.view.View;

/**
 * One cell of a page's field grid: its page (row, index) and place (col) in the grid, whether it
 * keeps its own colours, and the state of a field change that reloads the page.
 */
class PageCell {
    final sTracksLayout layout;
    final sTracksLayout tracks;
    final Handler handler;
    final int row;
    final int col;
    final int index;
    int mode;
    int state;
    boolean loading;
    boolean highlighted;

    PageCell(sTracksLayout layout, int page, int index, View view) {
        this.layout = layout;
        this.tracks = layout;
        this.handler = layout.handler;
        this.row = page;
        this.col = index;
        this.index = page;
    }
}
