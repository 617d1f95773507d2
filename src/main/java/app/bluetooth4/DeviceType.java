/*
 * Chooses which path BaseDeviceConnector.connect takes. USB_DEVICE has no branch there, so connect
 * returns false for it.
 */
package app.bluetooth4;

// 设备类型
public  enum DeviceType {
    BT_DEVICE, AUDIO_DEVICE, USB_DEVICE;
}
