package com.cyratia.service;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name. Track names are dates, so the oldest files come first.
 */
class FileNameComparator implements Comparator<File>
{
	final DataService service;

	FileNameComparator(DataService service)
	{
		this.service = service;
	}

	@Override
	public int compare(File a, File b)
	{
		return a.getName().compareTo(b.getName());
	}
}
