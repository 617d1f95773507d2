package app.task;

import com.sccs.smartcard.MainActivity;
import com.sccs.smartcard.R;

public class CardSelectThread extends Thread {

    public final MainActivity activity;

    public CardSelectThread(MainActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // bleConnected marks an attempt in progress, not an open link. Every path through the else
        // branch sets it and then clears it.
        if (activity.bleConnected) {
            activity.showToastRes(R.string.connecting_device);
        }
        else {
            if (activity.readerConnected) {
                MainActivity.showResultMessage(activity, R.string.connected_device);
            }
            else {
                activity.bleConnected = true;
                activity.bluetoothState.cancelDiscovery();
                MainActivity.showSnackbarResource(activity, R.string.connecting_device, -2);

                if (activity.bleAddress != null && activity.bleAddress.length() > 0) {
                    try {
                        activity.readerSdk.connectDevice(activity.bleAddress);
                    } catch (NoClassDefFoundError | Exception e) {
                        MainActivity.showResultMessage(activity, R.string.non_compatible_card_reader);
                    }
                }
                else {
                    MainActivity.showResultMessage(activity, R.string.no_device_selected);
                }
            }
            activity.bleConnected = false;
        }
    }
}
