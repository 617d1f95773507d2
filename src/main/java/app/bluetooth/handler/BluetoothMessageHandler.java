/*
 * Runs the UI-side reactions to the message codes posted by the receiver and the listeners. Code 1
 * adds a found device, 2 and 3 end a connect attempt, 4 reports a disconnect, 5 turns the adapter
 * off, and 6 and 7 show spinners. It overrides dispatchMessage, so handleMessage and posted
 * Runnable callbacks are never run. Cases 2 through 5 cast this to BlueToothManage.ScanHandler to
 * reach its manager.
 */
package app.bluetooth.handler;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import bluetooth.manage.BlueToothManage;
import app.bluetooth.device.BluetoothState;
import app.bluetooth.device.DeviceDialog;

/**
 * @ClassName: BluetoothMessageHandler 
 */ 
public abstract class BluetoothMessageHandler extends Handler {

	@Override
	public void dispatchMessage(Message msg) {
		switch (msg.what) {
		case 1:
			// A found broadcast that carries no device is ignored.
			if(null == msg.obj) {
				break;
			}
			BluetoothDevice device = (BluetoothDevice) msg.obj;
			// Keyed by address, so a repeated sighting replaces the entry while the map keeps
			// first-found order.
			BluetoothState.foundDevices.put(device.getAddress(), device);
			boolean progressEnabled = BluetoothState.isProgressEnabled();
			BlueToothManage.scanner.addDevices(BluetoothState.foundDevices);
			// When progress is enabled, the picker opens on the first found device and stays open
			// for later ones.
			if(progressEnabled && !DeviceDialog.dialog.isShowing()) {
				DeviceDialog.dialog.show();
			}
			break;
		case 2:
			if(BluetoothState.isProgressEnabled())
				BlueToothManage.scanner.dismissProgress();
			if(BluetoothState.isToastEnabled())
				Toast.makeText(((BlueToothManage.ScanHandler) this).manager.context, "蓝牙连接成功", Toast.LENGTH_SHORT).show();
			break;
		case 3:
			if(BluetoothState.isProgressEnabled())
				BlueToothManage.scanner.dismissProgress();
			if(BluetoothState.isToastEnabled())
				Toast.makeText(((BlueToothManage.ScanHandler) this).manager.context, "蓝牙连接失败", Toast.LENGTH_SHORT).show();
			break;
		case 4:
			BluetoothState.connected = false;
			if(BluetoothState.isProgressEnabled())
				BlueToothManage.scanner.dismissProgress();
			if(BluetoothState.isToastEnabled())
				Toast.makeText(((BlueToothManage.ScanHandler) this).manager.context, "蓝牙连接断开", Toast.LENGTH_SHORT).show();
			break;
		case 5:
			// Discovery is stopped before the adapter is disabled through the manager.
			BlueToothManage manager = ((BlueToothManage.ScanHandler) this).manager;
			BluetoothState.cancelDiscovery();
			manager.bluetoothAdapter.disable();
			break;
		case 6:
			if(BluetoothState.isProgressEnabled())
				BlueToothManage.scanner.showProgress("正在连接设备 ...");
			break;
		case 7:
			if(BluetoothState.isProgressEnabled())
				BlueToothManage.scanner.showProgress("正在断开设备 ...");
			break;
		default:
			break;
		}
	
	}

}
