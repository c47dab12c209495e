package com.cyratia.service;

import android.location.Location;

import java.io.File;
import java.util.ArrayList;

/**
 * Collects every point read into the shared list as a CoursePoint. Each segment's type overwrites
 * the course name, so the last segment wins.
 */
class TrackPointListener extends track.TrackFile
{
	final CourseData owner;
	final ArrayList points;

	TrackPointListener(CourseData owner, File f, ArrayList pp)
	{
			super(f);
			this.owner  = owner;
			this.points = pp;
	}

	@Override
	public boolean onSegment(int cnt, String type)
	{
		owner.name = type;
		return true;
	}

	@Override
	public boolean onPointRead(int cnt, Location loc, double dist, double speed, double bearing, int hrvCount, int sdnnCount)
	{
			points.add(new CoursePoint(owner, loc, dist, bearing));
			return true;
	}

	@Override
	public void onBreak(int cnt, long time) { }
}
