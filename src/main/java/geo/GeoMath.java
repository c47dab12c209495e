package geo;

import android.location.Location;

/**
 * Distances on the earth's surface.
 */
public class GeoMath
{
	static final double EARTH_RADIUS = 6371000.0;

	/**
	 * Distance in metres of p from the segment a-b, on a plane laid flat around a.
	 */
	public static double lineDistance(Location p, Location a, Location b)
	{
		double scale = Math.cos(Math.toRadians(a.getLatitude()));
		double bx = Math.toRadians(b.getLongitude() - a.getLongitude()) * scale;
		double by = Math.toRadians(b.getLatitude() - a.getLatitude());
		double px = Math.toRadians(p.getLongitude() - a.getLongitude()) * scale;
		double py = Math.toRadians(p.getLatitude() - a.getLatitude());
		double len = bx * bx + by * by;
		double t = (len == 0) ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / len));
		return Math.hypot(px - t * bx, py - t * by) * EARTH_RADIUS;
	}
}
