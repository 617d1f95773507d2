/*
 * Maps USB broadcasts to handler messages. Any detach becomes 4, and a refused permission becomes
 * 3. A grant becomes 2 only when UsbManager also reports permission for the stored device.
 */
package usb.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

public class UsbEventReceiver extends BroadcastReceiver {

    public Handler handler;

    public UsbEventReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {//在重要广播发生时进行相应操作
        String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            handler.obtainMessage(4).sendToTarget();
        }
        if (UsbDeviceManager.permissionAction.equals(action)) {
            // A missing grant extra counts as a refusal.
            if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                handler.obtainMessage(3).sendToTarget();
            else if (isPermissionHeld()) {
                handler.obtainMessage(2).sendToTarget();
            }
        }
    }

    //以系统记录的授权状态为准
    private boolean isPermissionHeld() {
        UsbDevice device = UsbDeviceManager.device;
        UsbManager manager = UsbDeviceManager.usbManager;
        return device != null && manager != null && manager.hasPermission(device);
    }
}
