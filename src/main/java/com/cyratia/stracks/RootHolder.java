package com.cyratia.stracks;

/**
 * The screen whose progress window and map a tile download updates (UiUpdateRunnable mode 2).
 */
class RootHolder
{
 final sTracksDialog root;

 RootHolder (sTracksDialog root)
 { this.root = root; }
}
