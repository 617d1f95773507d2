package app.bluetooth2;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Records a user cancel (no retry; retryConfirmed is set before dialogAnswered, as the waiting loop
 * reads it once dialogAnswered turns true) and drops the retry receiver; unregistering a receiver
 * not registered throws IllegalArgumentException.
 */
public final class UnregisterOnClickListener implements DialogInterface.OnClickListener {
    public final Context ctx;
    public UnregisterOnClickListener(final Context ctx) {
        this.ctx = ctx;
    }
    @Override
    public void onClick(DialogInterface di, int i) {
        BluetoothConnector.retryConfirmed = false;
        BluetoothConnector.dialogAnswered = true;
        ctx.unregisterReceiver(BluetoothConnector.retryDialogReceiver);

    }
}
