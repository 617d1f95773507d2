/*
 * On a "Dialog" broadcast, shows a non-cancelable retry prompt. Its positive button sets the flags
 * that ensureConnected polls and unregisters this receiver.
 */
package app.bluetooth2;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

public final class RetryDialogReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("Dialog")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context.getApplicationContext())
					.setTitle("提示")
					.setOnKeyListener(BluetoothConnector.backKeyListener)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage("上次音频连接失败，是否重试连接？");
			builder.setPositiveButton("确定", new RetryCancelListener(context));
			builder.setNegativeButton("取消", new UnregisterOnClickListener(context));
			AlertDialog retryDialog = builder.create();
			// The system-alert window type lets a dialog built on the application context appear
			// without an activity.
			retryDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			retryDialog.setCanceledOnTouchOutside(false);
			retryDialog.show();
		}
	}
}
