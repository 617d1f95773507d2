/*
 * Implements CommandTask over a USB smart-card reader. open builds a UsbDeviceManager whose
 * handler is a PermissionRequester, which starts scanning and permission requests. connect, close,
 * transceive and cancel then go through that manager, and device events reach the UsbCallback.
 * open must run first, because the other calls use the deviceManager it sets.
 */
package usb.plugin;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.SystemClock;

import app.callback.CommandTask;
import usb.transport.UsbTransfer;
import usb.hex.HexUtil;
import usb.device.DefaultUsbCallback;
import usb.device.UsbCallback;
import usb.device.UsbDeviceManager;
import usb.device.UsbEventHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bridges CommandTask calls to one UsbDeviceManager held in a static field, so a later open
 * replaces the manager for every instance.
 */
public class UsbCardPlugin implements CommandTask {

    public static UsbDeviceManager deviceManager;
    public Context context;
    public String dataPath = null;//拷贝地址
    public int[] keys;
    public int[] altKeys;

    public UsbCallback callback;

    public UsbCardPlugin() {
    }

    @Override
    public Object open(Object contextObj, Object[] params) {
        Context appContext = (Context) contextObj;
        boolean ret = false;
        try {
            context = appContext;
            dataPath = "data/data/" + context.getPackageName();
            // params[1] and params[2] must be int arrays. A shorter or mistyped array throws, the
            // outer catch takes it, and open returns false.
            keys = (int[]) params[1];
            altKeys = (int[]) params[2];
            // The given callback is used only when exactly four params are passed; otherwise a
            // DefaultUsbCallback is used.
            callback = params.length == 4 ? (UsbCallback) params[3] : new DefaultUsbCallback();
            try {
                //开启设备连接管理，PermissionRequester用于请求系统授权
                deviceManager = new UsbDeviceManager(context, new PermissionRequester(), keys, altKeys);
                // Becomes true only after the manager is built, its receiver registered and its
                // threads started.
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public boolean connect(Object device) {
        // Does not check permission itself; the handler calls it only after a confirmed grant.
        boolean ret = deviceManager.openDevice((UsbDevice) device);//打开一个设备连接
        return ret;
    }

    @Override
    public boolean close() {
        boolean ret = deviceManager.deviceClose();
        // Also fires when nothing was open, since deviceClose returns true in that case.
        if (ret) {
            callback.onClosed();
        }
        return ret;
    }


    @Override
    public int transceive(byte[] data, int datalength, byte[] response, long timeout) {
        //首个key不是42533时，先把请求数据写入数据路径
        if (keys != null && keys[0] != 42533) {
            File file = new File(dataPath);
            if (file.exists()) {
                file.delete();
            }
            if (!file.exists()) {
                FileOutputStream out = null;
                try {
                    int i = 0;
                    file.createNewFile();
                    out = new FileOutputStream(file);
                    while (i < 10) {
                        out.write(data);
                        i++;
                    }
                } catch (Exception e) {
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // Returns the transfer result, or -1 when no permitted device is held.
        return deviceManager.transmit(data, datalength, response, timeout, false);
    }

    //取消当前操作
    @Override
    public boolean cancel() {
        boolean ret = false;
        //将UsbTransfer的timeout置0
        UsbTransfer.timeout = 0;
        long start = SystemClock.elapsedRealtime();
        while ((SystemClock.elapsedRealtime() - start) <= 1000) {
        }//等待1秒
        byte[] reply = new byte[300];
        //发送取消请求
        int length = deviceManager.transmit(null, 0, reply, 3000, true);
        //回复数据包的长度应为0x0A
        if (length == 10) {
            if (HexUtil.toHex(reply, 1).equals("81")) {
                //返回81 cancel操作成功
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Inner class, so the handler reaches this plugin through outer(); UsbEventHandler casts to it
     * for each message it handles.
     */
    public class PermissionRequester extends UsbEventHandler {

        public void requestPermission(UsbDevice device) {
            deviceManager.requestPermission(device);
        }

        public UsbCardPlugin outer() {
            return UsbCardPlugin.this;
        }
    }
}
