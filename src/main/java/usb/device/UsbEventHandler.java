/*
 * Turns numbered messages from the scan thread, the poll thread and the broadcast receiver into
 * plugin actions on this handler's thread. It casts itself to PermissionRequester to reach the
 * plugin, so that is the only subclass it works with. Message 1 requests permission, and 2 opens
 * the stored device. Messages 3 and 4 clear the static scanning and connected flags, and 4 also
 * closes the connection. Messages 6 and 7 report card state to the callback.
 */
package usb.device;

import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import usb.plugin.UsbCardPlugin.PermissionRequester;

/**
 * Usb设备权限请求及USB定时检测的事件处理中心
 */
public abstract class UsbEventHandler extends Handler {

    /**
     * PermissionRequester inherits Handler's no-arg constructor, so open must run on a
     * thread with a Looper; the Toasts run on that thread too.
     */
    @Override
    public void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 1://请求权限 消息参数USBDevice
                UsbDevice device = null;
                if (msg.obj != null) {
                    device = (UsbDevice) msg.obj;
                }
                ((PermissionRequester) this).requestPermission(device);
                break;
            case 2://授权成功 消息参数无
                PermissionRequester request = ((PermissionRequester) this);
                //打开设备连接
                if (request.outer().connect(UsbDeviceManager.device)) {
                    request.outer().callback.onConnected();
                    UsbDeviceManager.connected = true;
                    Toast.makeText(request.outer().context, "USB连接成功", Toast.LENGTH_LONG).show();
                }
                break;
            case 3://授权失败 消息参数无 （重新扫描）
                request = ((PermissionRequester) this);
                request.outer().callback.onPermissionDenied();
                // With scanning cleared, DeviceScanThread finds the device again on its next pass,
                // so a denied device is asked for again.
                UsbDeviceManager.scanning = false;
                UsbDeviceManager.connected = false;
                Toast.makeText(request.outer().context, "没有USB权限，连接失败", Toast.LENGTH_LONG).show();
                break;
            case 4://设备脱离 消息参数无
                request = ((PermissionRequester) this);
                request.outer().callback.onDetached();
                UsbDeviceManager.scanning = false;
                UsbDeviceManager.connected = false;
                Toast.makeText(request.outer().context, "USB设备连接断开", Toast.LENGTH_LONG).show();
                // Runs for any detach broadcast, since the receiver does not check which device
                // left.
                request.outer().close();
                break;
            case 6:
                request = ((PermissionRequester) this);
                request.outer().callback.onCardInserted();
                break;
            case 7:
                request = ((PermissionRequester) this);
                request.outer().callback.onCardAbsent();
                break;

            default:
                break;
        }
    }
}
