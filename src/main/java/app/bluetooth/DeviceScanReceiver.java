/*
 * Collects devices seen during Bluetooth discovery into two static lists shared with the dialog
 * listeners: foundDevices and the parallel foundLabels, whose indices stay aligned. It reports
 * events to handler as message 97 (device added or renamed) and message 100 (link disconnected).
 * Each construction replaces both lists, so an adapter built on the old foundDevices no longer
 * sees new finds.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.bluetooth.device.DeviceItem;

import java.util.ArrayList;

public class DeviceScanReceiver extends BroadcastReceiver{

	public String TAG = DeviceScanReceiver.class.getSimpleName();
	public static ArrayList<DeviceItem> foundDevices;
	public static  ArrayList<String> foundLabels;
	public Handler handler = null;
	
/**
 * Linear scan by address that returns the first matching index, or -1 when there is no match or
 * the list is empty.
 */
public final int indexOfAddress(String address, ArrayList<DeviceItem> devices){
		
		int index = -1;
		for(int i = 0; i < devices.size(); i++){
			if(devices.get(i).address.equals(address)){
				index = i;
				break;
			}
		}		
		return index;
	}
	public DeviceScanReceiver(Handler handler) {
		
		foundDevices = new ArrayList<DeviceItem>();
		foundLabels = new ArrayList<String>();
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		 String action = intent.getAction();
		 
		 if (BluetoothDevice.ACTION_FOUND.equals(action)){
			 //发现新设备后的广播  
			 BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			 //新设备  
			 
			 
			 if (indexOfAddress(device.getAddress(), foundDevices) < 0 && device.getName() != null) 
			 {  
			      // Only unseen addresses with a non-null name are added, so duplicates are
			      // ignored. A device first seen without a name is never listed, because the
			      // rename branch below only updates entries already present.
			      foundDevices.add(new DeviceItem(device.getName(), device.getAddress(), device));  
			      foundLabels.add(device.getName() + "\n" + device.getAddress());
			      System.out.println(device.getName()+"  "+device.getAddress());
			      handler.obtainMessage(97, device).sendToTarget();
			 }  
		 }
		 //设备名称改变的广播  
		 if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)){  
			 BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);  
			 int position = indexOfAddress(device.getAddress(), foundDevices);
			 if(position >= 0){  
			      // The renamed entry is removed and appended, so it moves to the end. For
			      // example, renaming index 0 of [A,B,C] gives [B,C,A']. Labels get the same
			      // remove and append, keeping both lists index-aligned.
			      foundDevices.remove(position);  
			      foundDevices.add(new DeviceItem(device.getName(), device.getAddress(), device));  
			      foundLabels.remove(position);  
			      foundLabels.add(device.getName() + "\n" + device.getAddress());
			      handler.obtainMessage(97, device).sendToTarget();
			 }  
        }  
		if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			handler.obtainMessage(100, device).sendToTarget();

		} 
		else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			final int state = intent.getIntExtra(
					BluetoothAdapter.EXTRA_STATE, -1);
			switch (state) {
			case BluetoothAdapter.STATE_TURNING_OFF:
				break;
			case BluetoothAdapter.STATE_OFF:
				break;
			case BluetoothAdapter.STATE_ON:
				break;
			case BluetoothAdapter.STATE_TURNING_ON:
				break;
			}
		} else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED
				.equals(action)) {
			// A connection-state change re-enables the default adapter.
			BluetoothAdapter.getDefaultAdapter().enable();
		}
	}

}
