package com.cyratia.service;

/**
 * The course loaded with "load_current_course": its name and its points in track order.
 */
class CourseData
{
	String name;
	CoursePoint[] points;
}
