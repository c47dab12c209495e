/*
 * write formats the fields into the single line with fixed decimals, and read splits that line on
 * runs of spaces back into the fields. Each reports failure as false instead of throwing.
 * getLocation turns the stored coordinates into an android Location.
 */
package geo;

import android.location.Location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * A waypoint, kept in a .wpt file of one line: "date time name lon lat alt", with the spaces of
 * the name written as "~".
 */
public class Waypoint
{
	String name = "";
	String date = "";
	String time = "";
	double lon, lat, alt;

	public Waypoint()
	{
	}

	public Waypoint(String name, String date, String time, double lon, double lat, double alt)
	{
		this.name = name;
		this.date = date;
		this.time = time;
		this.lon = lon;
		this.lat = lat;
		this.alt = alt;
	}

	public boolean read(File file)
	{
		try (BufferedReader reader = new BufferedReader(new FileReader(file)))
		{
			// A missing or short line, or an unparsable number, ends in the catch and returns
			// false; fields assigned before the failure keep their new values.
			String[] fields = reader.readLine().trim().split(" +");
			date = fields[0];
			time = fields[1];
			name = fields[2].replace('~', ' ');
			lon = Double.parseDouble(fields[3]);
			lat = Double.parseDouble(fields[4]);
			alt = Double.parseDouble(fields[5]);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public boolean write(File file)
	{
		try (FileWriter writer = new FileWriter(file))
		{
			// Locale.US keeps a dot as the decimal point, which parseDouble in read accepts; lon
			// 11.5 is written as 11.5000000.
			writer.write(String.format(Locale.US, "%s %s %s %.7f %.7f %.1f\n",
					date, time, name.replace(' ', '~'), lon, lat, alt));
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public String getName()
	{
		return name;
	}

	public Location getLocation()
	{
		// "waypoint" is only the provider name; time, accuracy and the other fields stay unset.
		Location location = new Location("waypoint");
		location.setLongitude(lon);
		location.setLatitude(lat);
		location.setAltitude(alt);
		return location;
	}
}
