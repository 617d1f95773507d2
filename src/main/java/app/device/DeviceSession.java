/*
 * Subclass of TransactionDevice that adds static slots for the one shared session and its command
 * table, both filled by DeviceManager.
 */
package app.device;

import android.content.Context;

import app.bluetooth4.TransactionDevice;
import app.config2.SdkConfig;

public class DeviceSession extends TransactionDevice {

	public DeviceSession(SdkConfig commandTable, Context context) {
		super(commandTable, context);
	}

	public static DeviceSession instance;

	public static SdkConfig commandTable;
}
