/*
 * Finds a USB smart-card reader, asks for permission to use it, opens it and sends commands to it.
 * The constructor registers a receiver for detach and permission broadcasts. It then starts two
 * background threads. One lists attached devices every 3 s and posts each smart-card match to the
 * handler as message 1. The other polls card status every 1.5 s while connected and posts message
 * 6 or 7. The usbManager, device and connection statics are shared by every instance and both
 * threads, and transfers made through this class take the static lock, so status polls and
 * commands do not run at the same time.
 */
package usb.device;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;

import usb.transport.UsbTransfer;

import java.util.Iterator;
import java.util.Map;

public class UsbDeviceManager {

    public static UsbManager usbManager;
    public static UsbDevice device;
    public static UsbDeviceConnection connection;

    /**
     * True once a smart-card device has been posted for permission; the scan thread then only
     * sleeps until the handler clears it on denial or detach.
     */
    public static boolean scanning = false;
    /**
     * The same string builds the PendingIntent and the receiver filter, so the two must match for
     * the result to arrive.
     */
    public static String permissionAction = "com.whty.USB.USB_PERMISSION";//权限接受广播标记
    public BroadcastReceiver receiver;
    public Handler handler;
    public Context context;
    /**
     * Set true by the handler only after a granted device opens; cleared on denial, on detach, or
     * when polling throws.
     */
    public static boolean connected;

    //同步锁
    public static Object lock = new Object();

    //构造函数
    public UsbDeviceManager(Context context, Handler handler, final int[] KEY, final int[] altKEY) {
        // Reset because the flag is static and may still be true from an earlier manager.
        scanning = false;
        this.context = context;
        this.handler = handler;
        receiver = new UsbEventReceiver(handler);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        //广播filter action为permissionAction
        filter.addAction(permissionAction);
        context.registerReceiver(receiver, filter);
        usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        //开启设备扫描线程
        new DeviceScanThread().start();
        //设备状态扫描线程
        new StatusPollThread().start();
    }

    //获取设备状态
    public static int queryStatus() {
        // Returns -1 when no device is held, permission is missing, or the exchange fails or
        // throws. Otherwise it returns the low two bits of response byte 7, a value from 0 to 3;
        // for example, a byte of 0x42 gives 2.
        int status = -1;
        if (device != null && usbManager.hasPermission(device)) {
            // StatusPollThread already holds this lock when it calls here; Java monitors are
            // re-entrant, so this does not block.
            synchronized (lock) {
                //远程操作同步锁
                status = -1;
                UsbDevice usb_Device = device;
                UsbDeviceConnection usb_Connection = connection;
                // Any code synchronized on UsbTransfer.class waits until this exchange finishes.
                synchronized (UsbTransfer.class) {
                    try {
                        byte[] response = new byte[10];

                        // Sends no command data (null, length 0) with a 2000 ms timeout; a
                        // negative result returns -1 at once.
                        if (0 > (status = UsbTransfer.exchange(null, 0, response, 2000, usb_Device, usb_Connection, false, 1)))
                            return -1;
                        //取卡槽状态位
                        status = (response[7] & 0x03);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return status;
    }

    public class StatusPollThread extends Thread {
        @Override
        public void run() {
            while (true) {
                try {
                    if (connected) {
                        synchronized (lock) {
                            int status = queryStatus();
                            // Status 1 reads the ATS and posts message 6, and status 2 posts
                            // message 7. Statuses 0, 3 and -1 post nothing, so the same message
                            // repeats every 1.5 s while the state holds.
                            switch (status) {
                                case 1:
                                    byte[] buf = new byte[50];
                                    queryATS(buf);
                                    Message msg = handler.obtainMessage(6);
                                    msg.sendToTarget();
                                    break;
                                case 2:
                                    msg = handler.obtainMessage(7);
                                    msg.sendToTarget();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Polling stops until the handler sets connected again after a new grant.
                    connected = false;
                }
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //查询ats
    private void queryATS(byte[] recvATS) {
        if (device != null && usbManager.hasPermission(device)) {
            synchronized (lock) {
                //远程操作同步锁
                UsbTransfer.request(recvATS, 3000, device, connection);
            }
        }
    }


    //设备扫描线程
    public class DeviceScanThread extends Thread {
        @Override
        public void run() {
            while (true) {
                try {
                    // While a device is pending or connected, permission is not requested again.
                    if (scanning == true) {
                        sleep(3000);
                    } else {
                        Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
                        Iterator<UsbDevice> iterator = deviceList.values().iterator();
                        UsbDevice usbDevice = null;
                        while (iterator.hasNext()) {
                            usbDevice = iterator.next();
                            // Every match found in this pass is posted as its own message 1,
                            // carrying the UsbDevice.
                            if (isSmartCardDevice(usbDevice)) {
                                scanning = true;
                                handler.obtainMessage(1, usbDevice).sendToTarget();
                            }
                        }
                        sleep(3000);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    //判断是否为智能卡接口类(11)的设备
    private boolean isSmartCardDevice(UsbDevice usbDevice) {
        // Only interface 0 is checked, so a device whose smart-card interface is not first is not
        // found.
        return usbDevice.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_CSCID;
    }

    //请求设备权限，结果通过permissionAction广播返回
    public void requestPermission(UsbDevice usbDevice) {
        // Stored before asking, so the receiver and the handler can find the device when the
        // result broadcast arrives.
        device = usbDevice;
        Intent permissionIntent = new Intent(permissionAction);
        permissionIntent.setPackage(context.getPackageName());
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, permissionIntent, 0);
        usbManager.requestPermission(usbDevice, broadcast);
    }

    //打开设备连接
    public boolean openDevice(UsbDevice usbDevice) {
        boolean ret;
        try {
            connection = usbManager.openDevice(usbDevice);
            // UsbManager.openDevice returns null when the device cannot be opened, which gives
            // false.
            ret = connection != null;
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }


    //用于提交命令
    public int transmit(byte[] data, int dataSize, byte[] out, long timeout, boolean isCancel) {
        //远程操作同步锁
        if (device != null && usbManager.hasPermission(device)) {
            synchronized (lock) {
                // Reads the statics under the lock so one transfer uses one device and connection
                // pair.
                UsbDevice usb_Device = device;
                UsbDeviceConnection usb_Connection = connection;
                return UsbTransfer.transceiveRaw(data, dataSize, out, timeout, usb_Device, usb_Connection, isCancel, false);
            }
        }
        return -1;
    }


    /**
     * 关闭设备
     */
    public boolean deviceClose() {
        boolean ret = false;
        try {
            // Returns true even when no connection was open.
            if (connection != null) {
                connection.close();
                connection = null;
            }
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
