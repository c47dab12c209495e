package com.cyratia.service;

import android.location.Location;

/**
 * The last fixes as a ring of 32, used to average the GPS altitude; count grows without wrapping.
 */
class LocationHistory
{
	Location[] locations = new Location[32];
	int count;
	float averageAltitude;
}
