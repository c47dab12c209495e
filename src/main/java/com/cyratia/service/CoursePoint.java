package com.cyratia.service;

import android.location.Location;

/**
 * One point of a course, with the distance and ascent from the course start up to it.
 */
class CoursePoint
{
	final CourseData course;
	final Location location;
	final double distance;
	final double ascent;

	CoursePoint(CourseData course, Location location, double distance, double ascent)
	{
		this.course   = course;
		this.location = location;
		this.distance = distance;
		this.ascent   = ascent;
	}
}
