package app.task;

/**
 * Fixed facts about the devices the app works with.
 */
public class DeviceConfig {
    /** Bluetooth addresses of compatible fingerprint readers start with this vendor prefix. */
    public static String fprAddressPrefix = "00:0E:0B:";
}
