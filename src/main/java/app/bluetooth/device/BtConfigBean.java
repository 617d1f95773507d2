/*
 * Holds one matching entry from the Bluetooth config XML: the phone model and its factory,
 * connection type and device type strings, each left null when absent.
 */
package app.bluetooth.device;

import java.io.Serializable;

public class BtConfigBean implements Serializable {
	

	/**手机型号*/
	public String model;
	/**
	 * 手机厂商
	 */
	public String factory;
	/**连接方式*/
	public String connType;
	/**设备 型号*/
	public String deviceType;

	

	@Override
	public String toString() {
		return "BtConfigBean [connType=" + connType + ", deviceType="
				+ deviceType + ", factory=" + factory + ", model=" + model
				+ "]";
	}

}
