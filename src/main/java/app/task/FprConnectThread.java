package app.task;

import android.os.Looper;

import com.sccs.smartcard.MainActivity;
import com.sccs.smartcard.R;

public class FprConnectThread extends Thread {

    public final MainActivity activity;

    public FprConnectThread(MainActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // Gives this worker thread a Looper before the MainActivity helpers run on it.
        Looper.prepare();
        // A present card counts here as the fingerprint reader already being connected.
        if (!AppState.cardPresent) {
            MainActivity.showSnackbarResource(activity, R.string.scanning_fpr, -2);
            // The stored fingerprint reader address is cleared, so the rescan needs a fresh
            // selection.
            activity.fprAddress = null;
            MainActivity.restartBluetoothScan(activity);
        }
        else {
            MainActivity.showResultMessage(activity, R.string.connected_fpr);
        }
    }
}
