package app.bluetooth2;

import android.content.Context;
import android.content.DialogInterface;

/**
 * A true retryConfirmed makes ensureConnected delete the failure marker and retry. It is set before
 * dialogAnswered, because the waiting loop reads retryConfirmed as soon as dialogAnswered turns
 * true.
 */
public final class RetryCancelListener implements DialogInterface.OnClickListener {

	public final Context context;

	public RetryCancelListener(Context context) {
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		BluetoothConnector.retryConfirmed = true;
		BluetoothConnector.dialogAnswered = true;
		context.unregisterReceiver(BluetoothConnector.retryDialogReceiver);
	}
}
