/*
 * Gives the track simplifier its distance measure: each call looks up three track points by index
 * in the stored array and returns GeoMath.lineDistance of their locations, in that order.
 */
package com.cyratia.stracks;

import geo.GeoMath;
import geo.TrackSimplifier;
import track.TrackPoint;

class TrackDistanceFunction extends TrackSimplifier {

    final TrackPoint[] points;

    TrackDistanceFunction(sTracksTrack track, double tolerance, TrackPoint[] points) {
        super(tolerance);
        this.points = points;
    }

    @Override
    public double distance(int index1, int index2, int index3) {
        return GeoMath.lineDistance(points[index1].toLocation(),
                            points[index2].toLocation(), points[index3].toLocation());
    }
}
