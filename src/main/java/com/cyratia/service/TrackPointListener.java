/*
 * Track file reader callbacks that fill a course. Each segment's type becomes the course name, and
 * each point read is appended as a CoursePoint carrying location, distance and ascent; speed,
 * heart rate and power are dropped.
 */
package com.cyratia.service;

import android.location.Location;

import java.io.File;
import java.util.ArrayList;

class TrackPointListener extends track.TrackFile
{
	final CourseData course;
	final ArrayList<CoursePoint> points;

	TrackPointListener(CourseData course, File file, ArrayList<CoursePoint> points)
	{
			super(file);
			this.course = course;
			this.points = points;
	}

	@Override
	public boolean onSegment(int cnt, String type)
	{
		// With several segments, the last segment's type is the one kept.
		course.name = type;
		return true;
	}

	@Override
	public boolean onPointRead(int cnt, Location loc, double dist, double speed, double ascent, int heartRate, int power)
	{
			points.add(new CoursePoint(course, loc, dist, ascent));
			return true;
	}

	@Override
	public void onBreak(int cnt, long time) { }
}
