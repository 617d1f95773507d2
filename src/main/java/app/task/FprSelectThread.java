/*
 * Connects to the chosen fingerprint reader over Bluetooth LE. It is guarded by
 * activity.fprConnecting and skipped when AppState.fprConnected is already true. The address must
 * start with DeviceConfig.fprAddressPrefix. The LE service is set up on first use with the system
 * BluetoothManager, its adapter and the activity's fprHandler, and activity.bleServiceReady
 * records whether that worked. Any failure here is shown as a long snackbar with the exception's
 * message.
 */
package app.task;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;

import com.sccs.smartcard.BluetoothLeService;
import com.sccs.smartcard.MainActivity;
import com.sccs.smartcard.R;

public class FprSelectThread extends Thread {

    public final MainActivity activity;

    public FprSelectThread(MainActivity activity) {
        this.activity = activity;
    }

    public void run() {
        Looper.prepare();
        if (activity.fprConnecting) {
            activity.showToastRes(R.string.connecting_fpr);
        }
        else {
            if (AppState.fprConnected) {
                MainActivity.showResultMessage(activity, R.string.connected_fpr);
            }
            else {
                boolean initialized = true;
                activity.fprConnecting = true;
                activity.bluetoothAdapter.cancelDiscovery();
                MainActivity.showSnackbarResource(activity, R.string.connecting_fpr, Snackbar.LENGTH_INDEFINITE);

                if (activity.fprAddress != null && activity.fprAddress.length() > 0) {
                    try {
                        // indexOf must return 0, so an address that holds the prefix anywhere but
                        // at its start is rejected.
                        if (activity.fprAddress.indexOf(DeviceConfig.fprAddressPrefix) != 0) {
                            throw new Exception(activity.getString(R.string.non_compatible_fpr));
                        }
                        if (!activity.bleServiceReady) {
                            // Initialize the Bluetooth LE service and hand it the card handler
                            BluetoothLeService service = activity.bleService;
                            Handler handler = activity.fprHandler;
                            // A manager is fetched only if none is stored yet. Because && binds
                            // tighter than ||, the adapter lookup runs whenever that fetch does
                            // not fail, including when a manager was already stored. Setup fails
                            // if either the manager or the adapter comes back null.
                            if (service.bluetoothManager == null
                                    && (service.bluetoothManager = (BluetoothManager) service.getSystemService(Context.BLUETOOTH_SERVICE)) == null
                                    || (service.bluetoothAdapter = service.bluetoothManager.getAdapter()) == null) {
                                initialized = false;
                            } else {
                                service.handler = handler;
                            }
                            // A failed setup leaves bleServiceReady false, so the next run tries
                            // setup again.
                            activity.bleServiceReady = initialized;
                        }
                        if (!activity.bleServiceReady) {
                            throw new Exception("Unable to initialize Bluetooth");
                        }
                        activity.bleService.connect(activity.fprAddress);
                    } catch (Exception e) {
                        activity.showSnackbar(e.getMessage(), Snackbar.LENGTH_LONG);
                    }
                }
                else {
                    MainActivity.showResultMessage(activity, R.string.no_device_selected);
                }
            }
            activity.fprConnecting = false;
        }
    }
}
