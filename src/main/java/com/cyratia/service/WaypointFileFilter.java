package com.cyratia.service;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the waypoint files (*.wpt) of the WayPoints folder.
 */
class WaypointFileFilter implements FileFilter
{
	final DataService service;

	WaypointFileFilter(DataService service)
	{
		this.service = service;
	}

	@Override
	public boolean accept(File file)
	{
		return file.isFile() && file.getName().toLowerCase().endsWith(".wpt");
	}
}
