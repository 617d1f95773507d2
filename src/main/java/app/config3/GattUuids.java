package app.config3;

/**
 * The GATT serial service of the BLE readers (card reader and fingerprint reader): its
 * characteristics and notify descriptor. BleDevice sets them and GattCallbackHandler looks them
 * up during service discovery; BluetoothLeService uses them for the fingerprint reader.
 */
public class GattUuids {
    public static String serviceUuidA = "49535343-FE7D-4AE5-8FA9-9FAFD205E455";
    public static String serviceUuidB = serviceUuidA;
    public static String readUuid = "49535343-1E4D-4BD9-BA61-23C647249616";
    public static String writeUuid = "49535343-8841-43F4-A8D4-ECBE34729BB3";
    public static String descriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";
}
