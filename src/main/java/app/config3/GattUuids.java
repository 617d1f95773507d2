package app.config3;

/**
 * The BLE reader's GATT service, characteristics and notify descriptor; BleDevice sets them and
 * GattCallbackHandler looks them up during service discovery.
 */
public class GattUuids {
    public static String serviceUuidA;
    public static String serviceUuidB;
    public static String readUuid;
    public static String writeUuid;
    public static String descriptorUuid;
}
