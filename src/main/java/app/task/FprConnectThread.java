/*
 * The fingerprint reader's counterpart of the card reader scan step. On a thread with its own
 * Looper, it clears activity.fprAddress and restarts the Bluetooth scan when AppState.fprConnected
 * is false. Otherwise it only reports that the fingerprint reader is connected.
 */
package app.task;

import android.os.Looper;
import android.support.design.widget.Snackbar;

import com.sccs.smartcard.MainActivity;
import com.sccs.smartcard.R;

public class FprConnectThread extends Thread {

    public final MainActivity activity;

    public FprConnectThread(MainActivity activity) {
        this.activity = activity;
    }

    public void run() {
        Looper.prepare();
        if (!AppState.fprConnected) {
            MainActivity.showSnackbarResource(activity, R.string.scanning_fpr, Snackbar.LENGTH_INDEFINITE);
            activity.fprAddress = null;
            MainActivity.restartBluetoothScan(activity);
        }
        else {
            MainActivity.showResultMessage(activity, R.string.connected_fpr);
        }
    }
}
