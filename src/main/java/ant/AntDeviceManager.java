package ant;

/**
 * The ANT+ commands of the recording service: searching, connecting and stopping the heart-rate,
 * power and cadence sensors, and the HRV and power-meter requests.
 */
public interface AntDeviceManager
{
	void startScan(String channel);
	void stop(String channel);
	void stopHrate();
	void stopPower();
	void stopCadence();
	void reset();
	void resetHrv(int seconds);
	void update();
	void onGpsDisabled();
	void connectHrate(String deviceNumber);
	void connectPower(String deviceNumber);
	void connectCadence(String deviceNumber);
	void setHeartRateSensor(String deviceNumber);
	void setPowerSensor(String deviceNumber);
	void setCadenceSensor(String deviceNumber);
	void disconnectHrate();
	void disconnectPower();
	void disconnectCadence();
	void calibratePower();
	void setPowerAutoZero(boolean on);
}
