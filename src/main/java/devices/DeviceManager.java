package devices;

/**
 * The type of sTracksRoot.deviceManager, a field that no code reads or sets; no member is called.
 */
public class DeviceManager
{
}
