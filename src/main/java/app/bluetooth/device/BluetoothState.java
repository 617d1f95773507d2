package app.bluetooth.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Process-wide Bluetooth flags kept in static fields; listeners, receiver and handler read and
 * write them directly.
 */
public class BluetoothState {
	/**蓝牙连接状态，为1时显示连接信息*/
	public static int connectionState;
	/**配对结束是否显示Toast*/
	public static int toastEnabled = 1;
	/** The RFCOMM connect mode ConnectTask takes: low nibble the first method, higher bits the channel. */
	public static int connectMode = 1;
	/**BlueToothManage.open的第4个参数，只记录*/
	public static int packetFramer;
	/**是否已经开始搜索*/
	public static boolean discovering;
	/**当前蓝牙设备是否已经连接*/
	public static boolean connected;
	/**已经连接上的蓝牙设备地址*/
	public static String connectedAddress;
	
	/**已经发现的蓝牙设备*/
	public static Map<String, BluetoothDevice> foundDevices = new LinkedHashMap<String, BluetoothDevice>();
		
	public static BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	
	public static boolean startScan() {
		// The found map is cleared even when the scan cannot start, so a failed start still leaves
		// it empty.
		foundDevices.clear();
		if(adapter == null)
			return false;
		if(!adapter.isEnabled())
			return false;
		return adapter.startDiscovery();
	}
	
	public static boolean cancelDiscovery() {
		if(adapter == null)
			return false;
		return adapter.cancelDiscovery();
	}
	
	public static boolean isProgressEnabled() {
		// Only the value 1 counts as enabled; the default 0 or any other value turns progress
		// dialogs off.
		return connectionState == 1;
	}
	
	/** Looks the adapter up again before a new scan session. */
	public static void prepare() {
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	/** A disconnect shows its spinner only where progress dialogs are on. */
	public static boolean shouldNotifyDisconnect() {
		return isProgressEnabled();
	}

	public static boolean isToastEnabled() {
		return toastEnabled == 1;
	}
	
}
