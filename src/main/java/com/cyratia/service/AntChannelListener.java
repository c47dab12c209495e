/*
 * Receives ANT sensor callbacks and writes each reading straight into fields of the shared
 * DataService, stamping the service clock for heart rate, speed and power. Its event handler
 * reacts to channel event strings. It restarts ANT on certain failures and returns early, binds a
 * found device to each role whose remembered name matches its number, and records the device
 * number and a connect count when a channel connects. It also shows toasts. Every event that does
 * not trigger a restart reaches broadcastDevice at the end.
 */
package com.cyratia.service;

import android.content.Context;

class AntChannelListener extends ant.AntChannelBase
{
	final DataService service;

	AntChannelListener(DataService service, Context context)
	{
		super(context);
		this.service = service;
	}

	@Override
	public void onHeartRate(int channelID, long time, int heartRate, long beat)
	{
		service.hrateTimestamp = service.now();
		service.heartRate = heartRate;
		// maxHrt only grows, so it keeps the highest heart rate seen.
		if(heartRate > service.maxHrt) service.maxHrt = heartRate;
	}

	@Override
	public void onCadence(int channelID, long time, float counts_per_sec)
	{
		service.cadence = counts_per_sec;
	}

	@Override
	public void onSpeed(int channelID, long time, float speed)
	{
		// The cadence timestamp is refreshed by speed readings, not by onCadence.
		service.cadenceTimestamp = service.now();
		service.speedSensor = speed;
	}

	@Override
	public void onSpeedKmh(int channelID, long time, float speed)
	{
		// Converts km/h to m/s, so 36 km/h is stored as 10.
		service.speedSensor = speed / 3.6f;
	}

	@Override
	public void onPower(int channelID, long time, float watts)
	{
		service.powerTimestamp = service.now();
		// Adding 0.5 before the int cast rounds non-negative watts to the nearest integer: 149.5
		// becomes 150 and 149.4 becomes 149.
		service.power = (int)(watts + 0.5);
	}

	@Override
	public void onDistance(int channelID, long time, float meters)
	{
		service.distanceSensor = meters;
	}

	@Override
	public void onAltitude(int channelID, long time, float altitude)
	{
		service.torque = altitude;
	}

	@Override
	public void onSummary(int channelID, long time, float hrv_rate,
		int pnn50_count, int artefact_count, int sequence_number,
		int sample_count, float sdnn, float rmssd,
		float pnn20, float pnn50)
	{
		service.hrv = (int)hrv_rate;
		service.artefacts = artefact_count;
		service.hrr = artefact_count;
		service.sdnn = sdnn;
		service.rmssd = rmssd;
		service.pnn50 = pnn50;
	}

	@Override
	public void onAntEvent(String channel, int device, String type, String info)
	{
		// The device number as text; it is compared with the stored sensor names and becomes the
		// new name on connect.
		String devnum = service.format2("%d", device);

		if (type.equals("state") && info.equals("DEAD"))
		{
			service.toast(channel + "  " + device + " " + type + " " + info);
		}

		// These two stop reasons restart ANT and skip the broadcast.
		if (type.equals("stopped") && (info.equals("OTHER_FAILURE") ||
			info.equals("CHANNEL_NOT_AVAILABLE")))
		{
			service.logTimed(service.format2("ANT: %-7s %s", channel, info));
			service.restartAnt(info);
			return;
		}

		if (type.equals("connect_failed"))
		{
			service.logTimed(service.format2("ANT: %-7s %s", channel, type));
			// Other connect failures are only logged and fall through to the broadcast.
			if (info.equals("SEARCH_TIMEOUT"))
			{
				service.restartAnt(info);
				return;
			}
		}

		// Each check is independent, so one device can fill several roles if its number matches
		// more than one stored name.
		if (type.equals("device"))
		{
			if (devnum.equals(service.hrateName))
			{
				service.antService.setHeartRateSensor(devnum);
			}
			if (devnum.equals(service.powerName))
			{
				service.antService.setPowerSensor(devnum);
			}
			if (devnum.equals(service.cadenceName))
			{
				service.antService.setCadenceSensor(devnum);
			}
		}

		if (type.equals("connected"))
		{
			if (channel.equals("hrate"))
			{
				service.toast("ANT+ HR-Sensor: " + devnum);
				// The connect sound plays only while the counter is still 0, which is the first
				// connection. The ...Connects counters grow on every connect. Cadence has no
				// sound.
				if (service.hrateConnects == 0) service.playSoundIndex(0);
				service.hrateName = devnum;
				service.hrateConnects += 1;
			}
			if (channel.equals("power"))
			{
				service.toast("ANT+ PWR-Sensor: " + devnum);
				if (service.powerConnects == 0) service.playSoundIndex(1);
				service.powerName = devnum;
				service.powerConnects += 1;
			}
			if (channel.equals("cadence"))
			{
				service.toast("ANT+ CAD-Sensor: " + devnum);
				service.cadenceName = devnum;
				service.cadenceConnects += 1;
			}
		}

		if (type.equals("state"))
		{
			if(channel.equals("hrate"))
			{
				service.toast(service.format2("ANT+ HR %s : %s", devnum, info));
			}

			if(channel.equals("power"))
			{
				service.toast(service.format2("ANT+ PWR %s : %s", devnum, info));
			}

			if (channel.equals("cadence"))
			{
				service.toast(service.format2("ANT+ CAD %s : %s", devnum, info));
			}
		}

		service.broadcastDevice(channel, device, type, info);
	}
}
