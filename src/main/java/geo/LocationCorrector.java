package geo;

import android.location.Location;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.Downloader;

/**
 * Elevation from SRTM3 tiles: dir/N48E011.hgt.zip holds N48E011.hgt, 1201 x 1201 big-endian
 * 16-bit heights in metres, rows from north to south, 3 arc seconds apart. A missing tile is
 * fetched in the background from url ("xserver:host" means http://host/srtm3/) while connected.
 */
public class LocationCorrector
{
	static final int SIZE = 1201;
	static final double MISSING = -9999;

	final File dir;
	final String url;
	boolean connected = false;
	String tileName = null;
	short[] samples = null;
	Thread fetcher = null;

	public LocationCorrector(File dir, Location location, String url)
	{
		this.dir = dir;
		this.url = url;
	}

	public void logMessage(String text)
	{
	}

	public void setConnected(boolean connected)
	{
		this.connected = connected;
	}

	static String tileName(double lat, double lon)
	{
		int latDeg = (int) Math.floor(lat);
		int lonDeg = (int) Math.floor(lon);
		return String.format(Locale.US, "%c%02d%c%03d", latDeg < 0 ? 'S' : 'N', Math.abs(latDeg),
				lonDeg < 0 ? 'W' : 'E', Math.abs(lonDeg));
	}

	/**
	 * Height in metres, interpolated between the four grid points around l, or -9999 while its
	 * tile is not at hand.
	 */
	public synchronized double getAltitude(Location l)
	{
		double lat = l.getLatitude();
		double lon = l.getLongitude();
		String name = tileName(lat, lon);
		if (!name.equals(tileName))
		{
			File file = new File(dir, name + ".hgt.zip");
			if (!file.exists())
			{
				if (connected) fetch(file);
				return MISSING;
			}
			samples = readTile(file);
			tileName = (samples == null) ? null : name;
			if (samples == null) return MISSING;
		}
		double row = (Math.floor(lat) + 1 - lat) * (SIZE - 1);
		double col = (lon - Math.floor(lon)) * (SIZE - 1);
		int r = Math.min((int) row, SIZE - 2);
		int c = Math.min((int) col, SIZE - 2);
		double fr = row - r, fc = col - c;
		double top = sample(r, c) * (1 - fc) + sample(r, c + 1) * fc;
		double bottom = sample(r + 1, c) * (1 - fc) + sample(r + 1, c + 1) * fc;
		return top * (1 - fr) + bottom * fr;
	}

	double sample(int row, int col)
	{
		return samples[row * SIZE + col];
	}

	/**
	 * The SRTM3 grid point nearest to l.
	 */
	public static Location nearestGridPoint(Location l)
	{
		Location grid = new Location(l);
		grid.setLatitude(Math.round(l.getLatitude() * (SIZE - 1)) / (double) (SIZE - 1));
		grid.setLongitude(Math.round(l.getLongitude() * (SIZE - 1)) / (double) (SIZE - 1));
		return grid;
	}

	short[] readTile(File file)
	{
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file)))
		{
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
			{
				if (!entry.getName().endsWith(".hgt")) continue;
				DataInputStream in = new DataInputStream(new BufferedInputStream(zip));
				short[] data = new short[SIZE * SIZE];
				for (int i = 0; i < data.length; i++) data[i] = in.readShort();
				logMessage("SRTM3: " + file.getName());
				return data;
			}
		}
		catch (Exception e)
		{
			logMessage("SRTM3: " + file.getName() + " " + e);
		}
		return null;
	}

	void fetch(final File file)
	{
		if (fetcher != null && fetcher.isAlive()) return;
		fetcher = new Thread(() -> download(file, new Downloader()));
		fetcher.start();
	}

	/**
	 * Fetches the tile file from the server through the downloader, which reports the progress.
	 */
	public boolean download(File file, Downloader downloader)
	{
		dir.mkdirs();
		boolean ok = downloader.download(url.replace("xserver:", "http://") + "/srtm3/" + file.getName(), file);
		logMessage("SRTM3: download " + file.getName() + (ok ? " ok" : " failed"));
		return ok;
	}
}
