/*
 * The TrackFile callbacks onPointRead, onSegment and onEnd share the points buffer, bufferCount
 * and the indices array that simplify fills. Because the buffer is refilled from slot 0, each
 * chunk is simplified without the points of the chunk before.
 */
package com.cyratia.stracks;

import android.location.Location;

import geo.TrackSimplifier;
import track.TrackFile;
import track.TrackPoint;
import track.TrackFileWriter;

import java.io.File;

/**
 * Reads a track file into a buffer of points.length slots. Each full buffer is simplified and the
 * kept points are written; a new segment and onEnd flush the rest.
 */
class SimplifyTrackHandler extends TrackFile {

    final sTracksTrack track;
    final TrackFileWriter writer;
    final String name;
    final TrackSimplifier simplifier;
    /**
     * simplify fills this with the buffer slots of the kept points; only the first count entries,
     * as returned, are read.
     */
    final int[] indices;
    final TrackPoint[] points;
    /**
     * receivedCount counts points read, outputCount counts points written, and bufferCount counts
     * filled slots of points.
     */
    int receivedCount = 0, outputCount = 0, bufferCount = 0;

    SimplifyTrackHandler(sTracksTrack track, File file, TrackFileWriter writer, String name, TrackSimplifier simplifier, int[] indices, TrackPoint[] points) {
        super(file);
        this.track = track;
        this.writer = writer;
        this.name = name;
        this.simplifier = simplifier;
        this.indices = indices;
        this.points = points;
    }

    @Override
    public boolean onSegment(int segmentIndex, String segmentName) {
        // Starting a segment writes out the points buffered from the one before, then a new header.
        int count = simplifier.simplify(indices, bufferCount);
        for (int i = 0; i < count; i++) writer.writeTrackPoint(points[indices[i]]);
        outputCount += count;
        bufferCount = 0;
        // The header is written after the flush, so the previous segment's points stay ahead of it
        // in the output.
        writer.writeHeader(name, null, null);
        return true;
    }

    @Override
    public void onEnd() {
        int count = simplifier.simplify(indices, bufferCount);
        for (int i = 0; i < count; i++) {
            int index = indices[i];
            writer.writeTrackPoint(points[index]);
        }
        // The writer is closed only after the last chunk has been written.
        writer.close();
        outputCount += count;
        track.logMessage("simplify: " + receivedCount + " ---> " + outputCount);
    }

    @Override
    public boolean onPointRead(int pointCount, Location location, double distance, double speed, double ascent, int heartRate, int power) {
        receivedCount++;
        points[bufferCount++] = new TrackPoint(0, location, distance, ascent, heartRate, power);
        // For example, with 500 slots the 500th point triggers a flush of slots 0 to 499, and the
        // next point goes into slot 0.
        if (bufferCount == points.length) {
            int count = simplifier.simplify(indices, bufferCount);
            for (int i = 0; i < count; i++) {
                int index = indices[i];
                writer.writeTrackPoint(points[index]);
            }
            outputCount += count;
            bufferCount = 0;
        }
        return true;
    }
}
