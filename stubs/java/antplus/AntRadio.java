package antplus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the ANT+ radio, a device that can't be had here. A run or a test puts sensors in
 * range (putSensor) and sends their readings (send); the app's own ant layer searches the sensors
 * of a channel type, opens a channel to one device number and gets its readings and state through
 * a Listener. What the app asks of a sensor (calibration, auto zero) is kept for the sensor side
 * to read with requests(), and the sensor answers with send().
 */
public final class AntRadio
{
	public interface Listener
	{
		void onFound(String type, int deviceNumber);
		void onReading(String type, int deviceNumber, String page, float[] values);
		void onState(String type, int deviceNumber, String state);
	}

	private static final Set<String> inRange = new LinkedHashSet<>();
	private static final Map<String, Listener> searches = new HashMap<>();
	private static final Map<String, Listener> channels = new HashMap<>();
	private static final List<String> requests = new ArrayList<>();

	private AntRadio() { }

	/** A sensor of the type ("hrate", "power", "cadence") comes into range. */
	public static void putSensor(String type, int deviceNumber)
	{
		Listener searching;
		synchronized (AntRadio.class) {
			inRange.add(type + " " + deviceNumber);
			searching = searches.get(type);
		}
		if (searching != null) searching.onFound(type, deviceNumber);
	}

	/** A sensor goes out of range; its open channel reports it dead and closes. */
	public static void removeSensor(String type, int deviceNumber)
	{
		Listener channel;
		synchronized (AntRadio.class) {
			inRange.remove(type + " " + deviceNumber);
			channel = channels.remove(type + " " + deviceNumber);
		}
		if (channel != null) channel.onState(type, deviceNumber, "DEAD");
	}

	/** A sensor transmits a page; it reaches the channel open to it, if any. */
	public static void send(String type, int deviceNumber, String page, float... values)
	{
		Listener channel;
		synchronized (AntRadio.class) {
			channel = channels.get(type + " " + deviceNumber);
		}
		if (channel != null) channel.onReading(type, deviceNumber, page, values);
	}

	/** Searches the type: the sensors in range now and those that come later are found. */
	public static void search(String type, Listener listener)
	{
		List<Integer> found = new ArrayList<>();
		synchronized (AntRadio.class) {
			searches.put(type, listener);
			for (String sensor : inRange) {
				if (sensor.startsWith(type + " ")) found.add(Integer.parseInt(sensor.substring(type.length() + 1)));
			}
		}
		for (int deviceNumber : found) listener.onFound(type, deviceNumber);
	}

	public static synchronized void stopSearch(String type)
	{
		searches.remove(type);
	}

	/** Opens a channel to a sensor; false if it is not in range. */
	public static synchronized boolean open(String type, int deviceNumber, Listener listener)
	{
		if (!inRange.contains(type + " " + deviceNumber)) return false;
		channels.put(type + " " + deviceNumber, listener);
		return true;
	}

	public static synchronized void close(String type, int deviceNumber)
	{
		channels.remove(type + " " + deviceNumber);
	}

	/** A command to a sensor on an open channel, kept as "type deviceNumber command". */
	public static synchronized void request(String type, int deviceNumber, String command)
	{
		if (channels.containsKey(type + " " + deviceNumber)) requests.add(type + " " + deviceNumber + " " + command);
	}

	public static synchronized List<String> requests()
	{
		return new ArrayList<>(requests);
	}

	/** Switches the radio off and on: no sensors, searches, channels or requests. */
	public static synchronized void reset()
	{
		inRange.clear();
		searches.clear();
		channels.clear();
		requests.clear();
	}
}
