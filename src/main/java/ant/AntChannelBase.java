/*
 * Drives three ANT+ channels through AntRadio, with each channel's position in CHANNELS used as
 * its index. Searching, connecting, closing and radio state changes all go through connected[],
 * which holds the open device number per channel, and each step is reported through onAntEvent.
 * Radio readings come in through onReading and are passed on by page to the overridable on...
 * callbacks. Heart-rate pages also feed addInterval, which keeps a time window of beat-to-beat
 * intervals and reports HRV statistics through onSummary.
 */
package ant;

import android.content.Context;

import java.util.ArrayList;

import antplus.AntRadio;

/**
 * The app's ANT+ layer on the radio: one channel each for heart rate (0), power (1) and cadence
 * with wheel speed (2). It searches, connects, reports each step through onAntEvent(channel,
 * device number, type, info) and hands the readings to the on... callbacks, which subclasses
 * override. The heart-rate variability over the last resetHrv() seconds is worked out here from
 * the beat-to-beat intervals.
 */
public class AntChannelBase implements AntDeviceManager, AntRadio.Listener
{
	/**
	 * Order matters: connect(0..2), connected[] and the callbacks' channelID all rely on the order
	 * hrate, power, cadence.
	 */
	static final String[] CHANNELS = { "hrate", "power", "cadence" };

	protected final Context context;
	/**
	 * Open device number per channel, 0 when none; close and onState set it back to 0.
	 */
	final int[] connected = new int[3];

	/**
	 * Accepted beat-to-beat intervals in ms, oldest first, trimmed so their sum stays within
	 * hrvSeconds * 1000.
	 */
	final ArrayList<Float> intervals = new ArrayList<>();
	int hrvSeconds = 120;
	int beatCount = 0;
	int artefactCount = 0;
	int summaryCount = 0;
	/**
	 * Wheel distance of the first speed page, or -1 until one arrives; onDistance reports distance
	 * relative to it.
	 */
	float distanceStart = -1;

	public AntChannelBase(Context context)
	{
		this.context = context;
	}

	public void onHeartRate(int channelID, long time, int heartRate, long beat) { }
	public void onCadence(int channelID, long time, float rpm) { }
	public void onSpeed(int channelID, long time, float speed) { }
	public void onSpeedKmh(int channelID, long time, float speed) { }
	public void onPower(int channelID, long time, float watts) { }
	public void onDistance(int channelID, long time, float meters) { }
	public void onAltitude(int channelID, long time, float altitude) { }
	public void onSummary(int channelID, long time, float seconds, int pnn50Count, int artefactCount,
		int sequenceNumber, int sampleCount, float sdnn, float rmssd, float pnn20, float pnn50) { }
	public void onAntEvent(String channel, int device, String type, String info) { }

	// ======================================================================

	static int index(String channel)
	{
		for (int i = 0; i < CHANNELS.length; i++) if (CHANNELS[i].equals(channel)) return i;
		return -1;
	}

	@Override
	public void startScan(String channel)
	{
		for (int i = 0; i < CHANNELS.length; i++) {
			// "all" searches every channel; an unknown name gives index -1 and matches none.
			if (!channel.equals("all") && i != index(channel)) continue;
			close(i);
			onAntEvent(CHANNELS[i], 0, "scanning", "SEARCHING");
			AntRadio.search(CHANNELS[i], this);
		}
	}

	@Override
	public void onFound(String type, int deviceNumber)
	{
		// Found devices are reported only while the channel has no device open.
		if (connected[index(type)] == 0) onAntEvent(type, deviceNumber, "device", "FOUND");
	}

	void connect(int i, String deviceNumber)
	{
		int device;
		// Input that is not a number is dropped without any event.
		try { device = Integer.parseInt(deviceNumber.trim()); }
		catch (NumberFormatException e) { return; }
		// Asking for the device already open does nothing, so it is not opened twice.
		if (connected[i] == device) return;
		close(i);
		if (!AntRadio.open(CHANNELS[i], device, this)) {
			onAntEvent(CHANNELS[i], device, "connect_failed", "DEVICE_NOT_FOUND");
			return;
		}
		// The search stops only after a successful open; after a failed open it goes on.
		AntRadio.stopSearch(CHANNELS[i]);
		connected[i] = device;
		onAntEvent(CHANNELS[i], device, "connected", "TRACKING");
	}

	void close(int i)
	{
		if (connected[i] != 0) AntRadio.close(CHANNELS[i], connected[i]);
		connected[i] = 0;
	}

	@Override
	public void stop(String channel)
	{
		for (int i = 0; i < CHANNELS.length; i++) {
			if (channel.equals("all") || i == index(channel)) {
				// The device is read before close zeroes it, so the "stopped" event still names
				// it.
				int device = connected[i];
				AntRadio.stopSearch(CHANNELS[i]);
				close(i);
				onAntEvent(CHANNELS[i], device, "stopped", "USER_CANCELLED");
			}
		}
	}

	@Override public void stopHrate()   { stop("hrate"); }
	@Override public void stopPower()   { stop("power"); }
	@Override public void stopCadence() { stop("cadence"); }

	@Override public void connectHrate(String deviceNumber)   { connect(0, deviceNumber); }
	@Override public void connectPower(String deviceNumber)   { connect(1, deviceNumber); }
	@Override public void connectCadence(String deviceNumber) { connect(2, deviceNumber); }
	@Override public void setHeartRateSensor(String deviceNumber) { connect(0, deviceNumber); }
	@Override public void setPowerSensor(String deviceNumber)     { connect(1, deviceNumber); }
	@Override public void setCadenceSensor(String deviceNumber)   { connect(2, deviceNumber); }

	void disconnect(int i)
	{
		int device = connected[i];
		close(i);
		onAntEvent(CHANNELS[i], device, "disconnected", "");
	}

	@Override public void disconnectHrate()   { disconnect(0); }
	@Override public void disconnectPower()   { disconnect(1); }
	@Override public void disconnectCadence() { disconnect(2); }

	/** Forgets the beats, intervals and the distance origin. */
	@Override
	public void reset()
	{
		intervals.clear();
		beatCount = 0;
		artefactCount = 0;
		summaryCount = 0;
		distanceStart = -1;
	}

	@Override
	public void resetHrv(int seconds)
	{
		// Unlike reset, this keeps beatCount, summaryCount and the distance origin.
		hrvSeconds = seconds;
		intervals.clear();
		artefactCount = 0;
	}

	/** Reports the connected sensors again. */
	@Override
	public void update()
	{
		for (int i = 0; i < CHANNELS.length; i++) {
			if (connected[i] != 0) onAntEvent(CHANNELS[i], connected[i], "connected", "TRACKING");
		}
	}

	/** Without GPS the wheel distance counts from here. */
	@Override
	public void onGpsDisabled()
	{
		distanceStart = -1;
	}

	@Override
	public void calibratePower()
	{
		AntRadio.request("power", connected[1], "calibrate");
	}

	@Override
	public void setPowerAutoZero(boolean on)
	{
		AntRadio.request("power", connected[1], on ? "auto_zero_on" : "auto_zero_off");
	}

	// ======================================================================

	@Override
	public void onState(String type, int deviceNumber, String state)
	{
		int i = index(type);
		// Only a state change for the tracked device frees the channel; other devices' states are
		// only reported.
		if (connected[i] == deviceNumber) connected[i] = 0;
		onAntEvent(type, deviceNumber, "state", state);
	}

	/**
	 * Pages: "heart_rate" (bpm, beat-to-beat ms), "power" (watts), "calibration" (offset),
	 * "auto_zero" (1 on, 0 off), "cadence" (rpm), "speed" (wheel speed m/s, wheel distance m).
	 */
	@Override
	public void onReading(String type, int deviceNumber, String page, float[] v)
	{
		int i = index(type);
		long time = System.currentTimeMillis();
		if (page.equals("heart_rate")) {
			// beatCount counts heart-rate pages, so the first page reports beat 1.
			onHeartRate(i, time, (int)v[0], ++beatCount);
			if (v.length > 1) addInterval(i, time, v[1]);
		}
		else if (page.equals("power")) {
			onPower(i, time, v[0]);
		}
		else if (page.equals("calibration")) {
			onAntEvent(type, deviceNumber, "calibration", String.valueOf((int)v[0]));
		}
		else if (page.equals("auto_zero")) {
			// The info text joins type and device, e.g. "power 12345".
			onAntEvent(type, deviceNumber, v[0] != 0 ? "auto_zero_on" : "auto_zero_off", type + " " + deviceNumber);
		}
		else if (page.equals("cadence")) {
			onCadence(i, time, v[0]);
		}
		else if (page.equals("speed")) {
			onSpeed(i, time, v[0]);
			// The first speed page sets the origin, so it reports 0; with 1500 first and 1620
			// later, the later page reports 120 m.
			if (distanceStart < 0) distanceStart = v[1];
			onDistance(i, time, v[1] - distanceStart);
		}
	}

	/**
	 * An interval more than 20 % off the one before is an artefact and left out. The summary
	 * covers the intervals of the last hrvSeconds.
	 */
	void addInterval(int i, long time, float rr)
	{
		if (!intervals.isEmpty()) {
			float last = intervals.get(intervals.size() - 1);
			// Intervals are checked against the last accepted interval: after 800, a value of 970
			// differs by 170 > 160 and is dropped, while 950 is kept.
			if (Math.abs(rr - last) > 0.2f * last) {
				artefactCount++;
				return;
			}
		}
		intervals.add(rr);
		float total = 0;
		// Oldest intervals are removed until the sum fits the window, e.g. 120 s allows 120000 ms.
		for (float x : intervals) total += x;
		while (total > hrvSeconds * 1000f) total -= intervals.remove(0);

		int n = intervals.size();
		// At least two intervals are needed for a successive difference, so one interval yields no
		// summary.
		if (n < 2) return;
		// SDNN divides by n, while RMSSD and the pNN percentages divide by the n - 1 differences.
		double mean = total / n, sumSq = 0, diffSq = 0;
		int over20 = 0, over50 = 0;
		for (int k = 0; k < n; k++) {
			float x = intervals.get(k);
			sumSq += (x - mean) * (x - mean);
			if (k == 0) continue;
			float d = Math.abs(x - intervals.get(k - 1));
			diffSq += d * d;
			// Thresholds are in ms and strict, so a difference of exactly 20 does not count.
			if (d > 20) over20++;
			if (d > 50) over50++;
		}
		// For 800, 820, 870: n 3, 2.49 s, differences 20 and 50 give over20 1 and over50 0, SDNN
		// sqrt(2600/3) ≈ 29.4, RMSSD sqrt(2900/2) ≈ 38.1, pNN20 50 %.
		onSummary(i, time, total / 1000f, over50, artefactCount, ++summaryCount, n,
			(float)Math.sqrt(sumSq / n), (float)Math.sqrt(diffSq / (n - 1)),
			100f * over20 / (n - 1), 100f * over50 / (n - 1));
	}
}
