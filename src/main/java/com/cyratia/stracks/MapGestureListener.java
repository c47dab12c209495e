package com.cyratia.stracks;

import map.MapGestureHandler;

/**
 * The map page's gestures (written in sTracksLayout.MapGestureListener), with the screen whose
 * handler and map they reach.
 */
abstract class MapGestureListener extends MapGestureHandler
{
  final sTracksLayout outer;
  final sTracksLayout owner;

  MapGestureListener (sTracksLayout outer)
  { this.outer = outer;
    this.owner = outer;
  }
}
