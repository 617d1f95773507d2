/*
 * Forwards CommandTask calls to a single delegate that open selects from its first argument:
 * audio, classic Bluetooth, BLE or USB. Until open has created one, connect, close and cancel
 * return false and transceive returns -15. Each open first closes and drops the current delegate,
 * so an unknown or missing type leaves none and returns false.
 */
package app.device.router;

import android.content.Context;
import android.os.Build;

import app.callback.CommandTask;
import app.device.bridge.SdkManager;
import app.device.bridge.VolumeSdkManager;
import app.ble.BleDevice;
import bluetooth.manage.BlueToothManage;
import usb.plugin.UsbCardPlugin;

public class ConnectorHolder<T, V, D> implements CommandTask<Boolean, Context, Object> {

    public CommandTask<Boolean, Context, Object> delegate = null;

    @Override
    public boolean connect(Object obj) {
        if (delegate != null) {
            return delegate.connect(obj);
        } else {
            return false;
        }
    }

    @Override
    public boolean close() {
        if (delegate != null) {
            return delegate.close();
        } else {
            return false;
        }
    }

    @Override
    public boolean cancel() {
        if (delegate != null) {
            return delegate.cancel();
        } else {
            return false;
        }
    }

    @Override
    public int transceive(byte[] input, int inLen, byte[] output, long timeout) {
        if (delegate != null) {
            return delegate.transceive(input, inLen, output, timeout);
        }
        return -15;
    }

    @Override
    public Boolean open(Context o, Object... obj) {

        Boolean flag = Boolean.FALSE;
        // release the previous connector before opening a new one
        if (delegate != null) {
            // The reference is dropped whether or not closing the previous connector succeeds.
            delegate.close();
            delegate = null;
        }
        // Null or empty arguments open nothing and return false.
        if (obj == null || obj.length == 0) {

        } else if ("AudioDevice".equals(obj[0])) {

            // A specific driver name as the second argument picks VolumeSdkManager; any other
            // value falls back to SdkManager.
            if (obj.length >= 2 && obj[1] != null && obj[1].equals("ICBC_DRIVER")) {

                delegate = new VolumeSdkManager();
            }

            if (delegate == null) {

                delegate = new SdkManager();
            }

            // The audio managers get only an empty string, not the caller's arguments.
            flag = (Boolean) delegate.open(o, "");
        } else if ("BlueToothDevice".equals(obj[0])) {

            delegate = new BlueToothManage();
            // The classic Bluetooth manager receives the full argument array, type string
            // included.
            flag = (Boolean) delegate.open(o, obj);
        } else if ("BleDevice".equals(obj[0])) {
            int Android_SDK_Api_Level = Build.VERSION.SDK_INT;
            String currentVersion = Build.VERSION.RELEASE;
            System.out.println("检测到Android SDK版本号:" + Android_SDK_Api_Level + "\n" + "系统版本:" + currentVersion);
            delegate = new BleDevice();
            // BleDevice receives only an empty string, not the caller's arguments. It connects
            // later, when connect is given a MAC address.
            Object[] arguments = {""};
            flag = (Boolean) delegate.open(o, arguments);
        }else if ("USBDevice".equals(obj[0])) {
            delegate = new UsbCardPlugin();
            // As with classic Bluetooth, the USB plugin gets the full argument array.
            flag = (Boolean) delegate.open(o,obj);
        }
        return flag;
    }

}
