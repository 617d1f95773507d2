/*
 * Prepares a Looper on this thread. If the reader is not yet initialized, it opens the Bluetooth
 * card reader through the SDK connector and registers a receiver for found Bluetooth devices. It
 * sets activity.readerInitialized only on success, so initialization is tried again on later runs
 * until it works. Afterwards, a reader that is not connected has its stored address cleared and
 * the Bluetooth scan restarted; a connected one is only reported.
 */
package app.task;

import android.content.IntentFilter;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;

import app.bluetooth.device.BluetoothState;
import app.bluetooth4.BaseDeviceConnector;
import app.bluetooth4.DeviceDiscoveryReceiver;
import app.bluetooth4.DeviceType;
import app.device.DeviceManager;
import app.util.Log2;

import com.sccs.smartcard.MainActivity;
import com.sccs.smartcard.R;

public class CardConnectThread extends Thread {

    public final MainActivity activity;

    public CardConnectThread(MainActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // Looper.prepare throws if this thread already has a Looper, so each run needs a new
        // thread instance.
        Looper.prepare();
        if (!activity.readerInitialized) {
            activity.showSnackbar(activity.getString(R.string.init_device), Snackbar.LENGTH_INDEFINITE);
            DeviceManager sdk = activity.readerSdk;
            DeviceType deviceType = DeviceType.BT_DEVICE;
            boolean blueToothInitState;
            if (TextUtils.isEmpty("BlueToothDevice")) {
                blueToothInitState = false;
            } else {
                BaseDeviceConnector connector = sdk.session;
                Log2.debug(connector.tagName, "initDevice invoked");
                Integer zero = 0;
                Log2.info(connector.tagName, "prepare to init bt device");
                // The boolean that open returns alone decides whether initialization counts as a
                // success.
                blueToothInitState = connector.sdkHandler.open(connector.context,
                        new Object[]{"BlueToothDevice", null, null, zero, zero, Boolean.FALSE});
                BluetoothState.prepare();
                // Listen for discovered Bluetooth devices
                IntentFilter filter = new IntentFilter();
                // The receiver is registered on the application context, so its registration does
                // not depend on the activity's lifecycle.
                filter.addAction("android.bluetooth.device.action.FOUND");
                // A receiver left from an earlier failed run is replaced, not kept beside the new one.
                if (connector.discoveryReceiver != null) {
                    connector.context.getApplicationContext().unregisterReceiver(connector.discoveryReceiver);
                }
                connector.discoveryReceiver = new DeviceDiscoveryReceiver(connector, null);
                connector.context.getApplicationContext().registerReceiver(connector.discoveryReceiver, filter);
                if (!blueToothInitState) {
                    Log2.info(connector.tagName, "init device fail");
                } else {
                    Log2.info(connector.tagName, "init device success");
                    // The device type is recorded only after a successful open.
                    connector.deviceType = deviceType;
                }
                Log2.debug(connector.tagName, "initDevice invoked over");
            }
            if (blueToothInitState) {
                MainActivity.showResultMessage(activity, R.string.init_device_success);
                // A failed init leaves this false, so the next run initializes and registers its
                // receiver again.
                activity.readerInitialized = true;
            } else {
                MainActivity.showResultMessage(activity, R.string.init_device_fail);
            }
        }

        if (!activity.readerConnected) {
            activity.showSnackbar(activity.getString(R.string.scanning_device), Snackbar.LENGTH_INDEFINITE);
            // Clearing the address makes CardSelectThread report no_device_selected until a new
            // address is set.
            activity.readerAddress = null;
            MainActivity.restartBluetoothScan(activity);
        }
        else {
            activity.showSnackbar(activity.getString(R.string.connected_device), Snackbar.LENGTH_LONG);
        }
    }
}
