package com.cyratia.stracks;

/**
 * Opens the track list again once its folder has changed (TaskRunnable case 11).
 */
class ReloadTracksTask
{
 final sTracksDialog owner;

 ReloadTracksTask (sTracksDialog owner)
 { this.owner = owner; }
}
