/*
 * Pairs a device's display name and address with its BluetoothDevice; toString returns the name,
 * which the list adapter shows as the row text.
 */
package app.bluetooth.device;

import android.bluetooth.BluetoothDevice;

/**蓝牙设备对象*/
public class DeviceItem {
	/**设备名称*/
	public String name = "";
	/**设备MAC地址*/
	public String address = "";
	public BluetoothDevice device = null;
	
	public DeviceItem(String name, String address, BluetoothDevice device) {
		this.name = name;
		this.address = address;
		this.device = device;
	}
	
	public String toString() {
		return name;
	}
}
