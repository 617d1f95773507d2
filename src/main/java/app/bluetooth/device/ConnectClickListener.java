/*
 * Handles the connect button of the device dialog. It stops discovery, then on a background thread
 * asks the dialog's BlueToothManage callback to connect to the selected device. When connect
 * returns true, a second thread waits up to 8000 ms for DeviceDialog.deviceConnected, which
 * DeviceScanReceiver sets on a matching ACL connect broadcast. It then posts message 2 or 3 to the
 * dialog's uiHandler. With no device selected, it only dismisses the list dialog.
 */
package app.bluetooth.device;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.SystemClock;

public class ConnectClickListener implements DialogInterface.OnClickListener {
	public final DeviceDialog dialog;

	public ConnectClickListener(final DeviceDialog dialog) {
		this.dialog = dialog;
	}

	public void onClick(final DialogInterface dialog, int whichButton) {
		// Discovery is stopped first; the connect call and the wait loop below run off the UI
		// thread.
		BluetoothState.cancelDiscovery();
		new Thread() {

			/* (non-Javadoc)
 			* @see java.lang.Thread#run()
 			*/
			@Override
			public void run() {
				// When a device is selected and progress is enabled, message 6 first asks for the
				// connecting spinner.
				if(ConnectClickListener.this.dialog.selectedDevice != null) {
					//准备连接设备...
					if(BluetoothState.isProgressEnabled())
						ConnectClickListener.this.dialog.uiHandler.obtainMessage(6).sendToTarget();
					// A false return posts message 3 at once, with no 8-second wait.
					boolean started = ConnectClickListener.this.dialog.callback.connect(ConnectClickListener.this.dialog.selectedDevice);
					if(started) {
						Thread thread = new Thread() {

							/* (non-Javadoc)
 							* @see java.lang.Thread#run()
 							*/
							@Override
							public void run() {
								long start = SystemClock.elapsedRealtime();
								Handler uiHandler = ConnectClickListener.this.dialog.uiHandler;
								int message = 2;
								String tip = "蓝牙连接成功";
								while(true) {
									// The loop polls without sleeping. For example, if no matching
									// ACL broadcast arrives within 8000 ms, message 3 is posted
									// and the list dialog stays open.
									if(SystemClock.elapsedRealtime() - start > 8000L) {
										message = 3;
										tip = "蓝牙连接失败";
										break;
									}
									// On success the list dialog is dismissed before message 2 is
									// posted.
									if(DeviceDialog.deviceConnected) {
										//蓝牙连接成功
										DeviceDialog.dismissDialog(ConnectClickListener.this.dialog, DeviceDialog.dialog, true);
										break;
									}
								}
								//分发连接成功消息，连接失败消息
								uiHandler.obtainMessage(message, tip).sendToTarget();
							}
							
						};
						thread.start();
						
					} else {
						//蓝牙连接失败
						ConnectClickListener.this.dialog.uiHandler.obtainMessage(3, "蓝牙设备连接失败").sendToTarget();
					}
				} else {
					DeviceDialog.dismissDialog(ConnectClickListener.this.dialog, DeviceDialog.dialog, false);
				}			
			}
			
		}.start();
	}
	
}
