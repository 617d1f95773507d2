/*
 * Builds the device picker: a single-choice AlertDialog backed by a static list of DeviceItem
 * entries, with select, rescan, connect and cancel listeners that each hold this instance. The
 * constructor also registers a DeviceScanReceiver that turns system Bluetooth broadcasts into
 * messages on uiHandler. The message handler then calls addDevices and the progress methods
 * through BlueToothManage.scanner. The list, adapter, dialog, progress dialog and connected flag
 * are static, so building a new instance replaces the ones that the listeners and the handler
 * read.
 */
package app.bluetooth.device;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.widget.ArrayAdapter;

import bluetooth.manage.BlueToothManage;

import java.util.ArrayList;
import java.util.Map;

public class DeviceDialog {
	/**已经发现的蓝牙设备列表*/
	public static ArrayList<DeviceItem> deviceList;
	
	/**设备列表适配器*/
	public static ArrayAdapter<DeviceItem> deviceAdapter;
	/**蓝牙设备列表对话框*/
	public static Dialog dialog;
	/**当前蓝牙设备是否已经连接*/
	public static volatile boolean deviceConnected;
	public Context context;
	public BlueToothManage callback = null;
	/**从列表中选中了的设备*/
	public BluetoothDevice selectedDevice;
	/**用于处理蓝牙以及蓝牙设备连接信息*/
	public Handler uiHandler;
	/**等待提示对话框*/
	public static ProgressDialog progressDialog;
	/**蓝牙广播接收器*/
	public BroadcastReceiver receiver;
	
	public DeviceDialog(BlueToothManage callback, Context context, Handler uiHandler) {
		this.context = context;
		this.callback = callback;
		this.uiHandler = uiHandler;
		// The receiver posts to the same uiHandler that this dialog's listeners use.
		receiver = new DeviceScanReceiver(uiHandler);
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND); // 发现设备
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED); //设备配对状态改变
		filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED); //扫描模式改变
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		context.registerReceiver(receiver, filter);
		//设置蓝牙列表对话框
		deviceList = new ArrayList<DeviceItem>();
		// This is reset so that a connect wait started after construction cannot see an earlier
		// connection.
		deviceConnected = false;
		deviceAdapter = new ArrayAdapter<DeviceItem>(context,
				android.R.layout.select_dialog_singlechoice, deviceList);
		dialog = new AlertDialog.Builder(context).setTitle("请选择蓝牙设备")
				.setSingleChoiceItems(deviceAdapter, -1, new DeviceSelectListener(this))
				.setPositiveButton("重新扫描", new RescanClickListener(this))
				.setNegativeButton("确定连接", new ConnectClickListener(this))
				.setOnCancelListener(new DeviceCancelListener(this)).create();
	}
	
	/**
	 * Dismisses the given dialog and ignores any exception that dismiss throws.
	 */
	public static void dismissDialog(DeviceDialog bd, Dialog dialog,  boolean disconnect) {
		
		try {
			dialog.dismiss();
		} catch(Exception e) {
		}
	
	}
	
	/**
	 * Merges the found-device map into deviceList by address. A new address is appended, while a
	 * known one keeps its row and position but takes the newer BluetoothDevice. Devices with a
	 * null name or address are skipped, so unnamed devices never appear. The keys are copied to an
	 * array first, so the loop walks a snapshot.
	 */
	public void addDevices(Map<String, BluetoothDevice> devices) {
		String[] bluetoothAddrs = devices.keySet().toArray(new String[0]);
		for(String bluetoothAddr : bluetoothAddrs) {
			BluetoothDevice device = devices.get(bluetoothAddr);
			if(device == null)
				continue;
			String name = device.getName();
			String address = device.getAddress();
			DeviceItem item = new DeviceItem(name, address, device);
			if(name != null && address != null) {
				//只添加名称不为空的蓝牙设备
				int index = -1;
				// This is a linear search. For example, with A and B listed, a repeat of B sets
				// index 1 and replaces only its device, so the shown name stays the old one.
				for(int i = 0; i < deviceList.size(); i ++) {
					DeviceItem lastItem = deviceList.get(i);
					if(lastItem.address.equals(address)) {
						index = i;
						break;
					}
				}
				if(index < 0) {
					deviceList.add(item);
				} else {
					deviceList.get(index).device = device;
				}
			}
		}

		// The adapter is notified only when connectionState is 1; otherwise the list changes
		// without a redraw.
		if(BluetoothState.isProgressEnabled()) {
			//更新已经发现的蓝牙设备列表
			if(deviceAdapter != null)
				deviceAdapter.notifyDataSetChanged();
		}
		
	}
	
	/**隐藏等待对话框*/
	public void dismissProgress() {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
	}
	
	/**显示等待对话框*/
	public void showProgress(String message) {
		// Each call builds a new non-cancelable spinner and overwrites the static reference, which
		// dismissProgress later clears.
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle("提示");
		progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(message);
		progressDialog.show();
	}
}
