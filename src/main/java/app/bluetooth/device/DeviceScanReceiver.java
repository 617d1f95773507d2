/*
 * Translates system Bluetooth broadcasts into shared state and handler messages. A found device is
 * forwarded as message 1, with the device as the message object. ACL connect and disconnect
 * broadcasts count only when their address equals BluetoothState.connectedAddress. A connect sets
 * DeviceDialog.deviceConnected, which ConnectClickListener polls. A disconnect clears that flag,
 * posts message 4, clears the address and calls ConnectionManager.disconnect. When the adapter
 * turns off, the flags and address are cleared in the same way, but no message is posted.
 */
package app.bluetooth.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.bluetooth3.ConnectionManager;

/**
 * 蓝牙设备扫描广播接收器<br> 
 *@ClassName: DeviceScanReceiver 
 */
public class DeviceScanReceiver extends BroadcastReceiver {
	
	public Handler handler;
	
	public DeviceScanReceiver(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if(BluetoothDevice.ACTION_FOUND.equals(action)) {
			//发现蓝牙设备
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// The device may be null; the handler ignores message 1 when it carries no object.
			handler.obtainMessage(1, device).sendToTarget();
		} else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
			//设备已经连接上了
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if(device == null)
				return;
			String btAddress = device.getAddress();
			String btName = device.getName();
			System.out.println("connect:btName = " + btName + "  btAddress = " + btAddress);
			// Broadcasts for any other address are only printed, so a stray ACL connect cannot end
			// the connect wait.
			if(BluetoothState.connectedAddress != null && BluetoothState.connectedAddress.equals(btAddress)) {
				//当前连接的蓝牙设备已经连接上了
				DeviceDialog.deviceConnected = true;
			} else {
				System.out.println("receive connected broadcast from other device");
				System.out.println("currentBtAddress = " + BluetoothState.connectedAddress +" btAddress = "+ btAddress);
			}
		} else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
			//设备已经断开连接
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if(device == null)
				return;
			String btAddress = device.getAddress();
			String btName = device.getName();
			System.out.println("disconnect:btName = " + btName + "  btAddress = " + btAddress);
			if(BluetoothState.connectedAddress != null && BluetoothState.connectedAddress.equals(btAddress)) {
				//当前连接的蓝牙设备已经断开了
				DeviceDialog.deviceConnected = false;
				handler.obtainMessage(4).sendToTarget();
				// The address is cleared after posting, so later disconnect broadcasts for the
				// same device are treated as coming from another device.
				BluetoothState.connectedAddress = null;
				ConnectionManager.disconnect();
			} else {
				System.out.println("receive disconnected broadcast from other device");
				System.out.println("currentBtAddress = " + BluetoothState.connectedAddress +" btAddress = "+ btAddress);
			}
		} else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			//系统蓝牙状态已经改变
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				// Only STATE_OFF is acted on; turning on and the intermediate states change
				// nothing.
				if (adapter.getState() == BluetoothAdapter.STATE_OFF) {
					//蓝牙功能当前已经被关闭

					DeviceDialog.deviceConnected = false;
					BluetoothState.connected = false;
					BluetoothState.connectedAddress = null;
					ConnectionManager.disconnect();
				}
			}
	}
}
