/*
 * Connects to the card reader whose address was chosen earlier. activity.readerConnecting acts as
 * a guard, so a request made while a connect is running only shows a toast. A reader that is
 * already connected is just reported. Otherwise discovery is cancelled before connectDevice, and a
 * missing address or a connect failure, including NoClassDefFoundError, becomes a user message.
 */
package app.task;

import android.support.design.widget.Snackbar;

import com.sccs.smartcard.MainActivity;
import com.sccs.smartcard.R;

public class CardSelectThread extends Thread {

    public final MainActivity activity;

    public CardSelectThread(MainActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // Every path through the else branch sets readerConnecting and then clears it.
        if (activity.readerConnecting) {
            activity.showToastRes(R.string.connecting_device);
        }
        else {
            if (activity.readerConnected) {
                MainActivity.showResultMessage(activity, R.string.connected_device);
            }
            else {
                activity.readerConnecting = true;
                // An active Bluetooth discovery slows connection attempts, so it is stopped first.
                activity.bluetoothAdapter.cancelDiscovery();
                MainActivity.showSnackbarResource(activity, R.string.connecting_device, Snackbar.LENGTH_INDEFINITE);

                if (activity.readerAddress != null && activity.readerAddress.length() > 0) {
                    try {
                        activity.readerSdk.connectDevice(activity.readerAddress);
                    } catch (NoClassDefFoundError | Exception e) {
                        MainActivity.showResultMessage(activity, R.string.non_compatible_card_reader);
                    }
                }
                else {
                    MainActivity.showResultMessage(activity, R.string.no_device_selected);
                }
            }
            activity.readerConnecting = false;
        }
    }
}
