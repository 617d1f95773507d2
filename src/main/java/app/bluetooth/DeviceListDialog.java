/*
 * Builds and refreshes a single-choice dialog whose adapter wraps DeviceScanReceiver.foundDevices
 * directly, so devices the receiver adds appear once notifyDataSetChanged runs. The dialog is
 * created once and reused until a listener sets dialog back to null. The select, rescan, connect
 * and back-key listeners work through this object's public fields, and results leave as messages
 * on handler.
 */
package app.bluetooth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.widget.ArrayAdapter;

import app.bluetooth.device.DeviceItem;

import com.sccs.smartcard.R;

import java.lang.reflect.Field;

public class DeviceListDialog {

	public Handler handler;
	public BluetoothDevice selectedDevice;
	public ArrayAdapter<DeviceItem> adapter = null;
	public Dialog dialog = null;
	public BluetoothAdapter bluetoothAdapter = null;
	public int cancelMessage = 95;
	public int connectMessage = 99;

	public DeviceListDialog(Handler handler) {
		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		this.handler = handler;
		this.selectedDevice = null;
	}

	/**
	 * Sets the private mShowing flag of the dialog's superclass by reflection, then dismisses.
	 * With false the dismiss does nothing and the dialog stays up; with true it closes. Any
	 * failure, including a null dialog, is swallowed.
	 */
	public void setDialogShowing(Dialog dialog, boolean b) {
		Field field;
		try {
			field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			// 设置mShowing变量，决定dismiss是否真正关闭对话框
			field.set(dialog, b);
			// 关闭对话框
			dialog.dismiss();
		} catch (Exception e) {
		}
	}

	public void showDeviceList(Context context, String message) {
		if (dialog == null) {
			selectedDevice = null;
			adapter = new ArrayAdapter<DeviceItem>(context,
					android.R.layout.select_dialog_singlechoice,
					DeviceScanReceiver.foundDevices);
			AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setTitle(message)
					.setSingleChoiceItems(adapter, -1,
							new DeviceSelectListener(this))
					.setPositiveButton(R.string.device_list_positive,
							new RescanClickListener(this))
					.setNegativeButton(R.string.device_list_negative,
							new DeviceConnectClickListener(this));
			dialog = builder.create();
			// Not cancelable, so back is left to BackKeyListener, which also clears the scan
			// lists.
			dialog.setCancelable(false);
			dialog.show();
			dialog.setOnKeyListener(new BackKeyListener(this));
		}
		adapter.notifyDataSetChanged();
	}
}
