package app.bluetooth4;

/**
 * Listener type that DeviceDiscoveryReceiver accepts; its callers pass null and it is not stored.
 */
public interface DiscoveryListener {
}
