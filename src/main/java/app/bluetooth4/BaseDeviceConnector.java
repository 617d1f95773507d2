/*
 * Holds the context, config and ConnectorHolder delegate that subclasses share, and routes
 * connecting and command exchange through that holder. The constructor leaves deviceType null, so
 * a caller must assign it before connect or isDeviceConnected can report anything but false.
 * connect first asks isDeviceConnected, which reads static flags for Bluetooth and the
 * headset-plug broadcast for audio. Only if that is false does it resolve the MAC and call
 * connectByMac, or call ensureConnected for audio. transceive then passes commands straight to the
 * holder.
 */
package app.bluetooth4;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.bluetooth.device.BluetoothState;
import app.bluetooth.device.DeviceDialog;
import app.bluetooth.channel.ConnectionFlags;
import app.bluetooth2.BluetoothConnector;
import app.config2.SdkConfig;
import bluetooth.manage.BlueToothManage;
import app.device.router.ConnectorHolder;
import app.util.Log2;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public abstract class BaseDeviceConnector {
    public Context context;
    public SdkConfig config = null;//SDK初始化config信息
    public String tagName;

    public ArrayList<BluetoothDevice> discoveredDevices;
    public DeviceDiscoveryReceiver discoveryReceiver;
    public ConnectorHolder<Boolean, Context, Object> sdkHandler;

    public DeviceType deviceType = null;//设备类型（蓝牙设备/音频设备）
    public boolean audioEnabled;

    public BaseDeviceConnector(SdkConfig config, Context context) {
        BluetoothAdapter.getDefaultAdapter();
        audioEnabled = false;
        tagName = BaseDeviceConnector.class.getSimpleName();
        this.context = context;
        this.config = config;
        sdkHandler = new ConnectorHolder<>();
        // 如存在日志收集组件则通过反射初始化
        try {
            // The crash-report class is loaded by reflection, so the app still builds and runs
            // without that library. Every reflective failure is caught and logged, so construction
            // always finishes.
            Class.forName("com.tencent.bugly.crashreport.CrashReport")
                    .getDeclaredMethod("initCrashReport", Context.class, String.class, boolean.class)
                    .invoke(null, this.context.getApplicationContext(), "YOUR_BUGLY_APP_ID", Boolean.FALSE);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            Log2.error(tagName, "no log collector found");
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null type logs an error and gives false. Bluetooth needs both static flags to be true.
     * Audio needs audioEnabled plus a plugged headset with a microphone. USB_DEVICE matches no
     * branch and gives false.
     */
    public boolean isDeviceConnected() {
        Log2.debug(tagName, "isDeviceConnected invoked");
        boolean connected = false;
        if (deviceType == null) {
            Log2.error(tagName, "faile fetching device type");
        } else if (deviceType == DeviceType.BT_DEVICE) {
            if (BluetoothState.connected && DeviceDialog.deviceConnected) {
                connected = true;
            }
        } else if (deviceType == DeviceType.AUDIO_DEVICE && audioEnabled) {
            // 检测耳机是否带麦克风插入
            boolean headsetPlugged = false;
            if (context != null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.intent.action.HEADSET_PLUG");
                // With a null receiver, registerReceiver registers nothing and returns the last
                // sticky HEADSET_PLUG intent, or null if none was ever sent. For example, state=1
                // with microphone=1 counts as plugged, but state=1 with microphone=0 (headphones
                // without a mic) does not.
                Intent intent = context.registerReceiver(null, filter);
                int state = intent != null ? intent.getExtras().getInt("state") : 0;
                headsetPlugged = intent != null && intent.getExtras().getInt("microphone") == 1 && state == 1;
            }
            if (headsetPlugged) {
                connected = true;
            }
        }
        Log2.debug(tagName, "isDeviceConnected invoked over");
        return connected;
    }

    /**
     * 蓝牙或音频设备连接
     */
    public final synchronized boolean connect(String xaddr, boolean connectNow) {

        // The method is synchronized, so two connect calls never run together. The order of checks
        // matters: a missing type fails first, and an already connected device returns true before
        // the holder or address is looked at.
        boolean connectState = false;
        //未初始化
        if (deviceType == null) {
            Log2.error(tagName, "device not inited");
            return false;
        }

        //设备已经在连接中
        if (isDeviceConnected()) {
            Log2.error(tagName, "current device is already in connected state");
            return true;
        }

        //SDK未初始化
        if (sdkHandler == null) {
            Log2.error(tagName, "SDK not initialized");
            return false;
        }
        //按蓝牙设备连接
        if (deviceType == DeviceType.BT_DEVICE) {
            try {
                // A null or empty MAC only logs a warning, and connect returns false.
                if (xaddr == null || xaddr.length() == 0) {
                    Log2.warn(tagName, "wrong mac for device");
                } else {
                    BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(xaddr);
                    String addr = null;
                    String name = null;
                    if (dev != null) {
                        name = dev.getName();
                        addr = dev.getAddress();
                    }

                    // A missing delegate is turned into an exception on purpose, so it takes the
                    // catch path below and connect returns false.
                    if ((BlueToothManage) sdkHandler.delegate == null) {
                        throw new NullPointerException();
                    }
                    // The static flag is set before connectByMac runs, and stays set whatever that
                    // call returns.
                    ConnectionFlags.connectBlocked = true;
                    connectState = BluetoothConnector.connectByMac(sdkHandler, xaddr, context);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log2.warn(tagName, "exception occurs while connecting device");
            }
        } else if (deviceType == DeviceType.AUDIO_DEVICE) {
            //按音频设备连接
            try {
                // The audio path ignores xaddr and always asks the holder to make sure a
                // connection exists.
                connectState = BluetoothConnector.ensureConnected(sdkHandler, context, true);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log2.error(tagName, "device type error.");
        }
        return connectState;
    }

    /**
     * 发送错误广播
     */
    public final void sendErrorBroadcast(String errorTitle, String errorMessage) {
        // The title becomes the extra's key and the message its value. For example, ("ERROR_X",
        // "timeout") sends action INTENT_ERROR with extra ERROR_X="timeout".
        Intent intent = new Intent("INTENT_ERROR");
        intent.putExtra(errorTitle, errorMessage);
        context.sendBroadcast(intent);
    }

    /**
     * 直接发送指令，该方法只负责发送指令
     *
     * @param apduCommand apdu指令
     * @param apduLength  指令长度
     * @param responseApdu 设备响应
     * @param timeOut     超时时间
     * @return TLength    返回码
     */
    public int transceive(byte[] apduCommand, int apduLength, byte[] responseApdu, int timeOut) {
        Log2.debug(tagName, "transcommand invoked");
        // The result code comes back from the holder unchanged, and callers read it as the
        // response length. sdkHandler must not be null here.
        int resultCode = sdkHandler.transceive(apduCommand, apduLength, responseApdu, timeOut);
        Log2.debug(tagName, "transcommand invoked over");

        return resultCode;
    }

}
