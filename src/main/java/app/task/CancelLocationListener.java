/*
 * Dialog button handler for a declined location prompt; it only shows the enable_gps result
 * message.
 */
package app.task;

import android.content.DialogInterface;

import com.sccs.smartcard.MainActivity;
import com.sccs.smartcard.R;

public class CancelLocationListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public CancelLocationListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity.showResultMessage(activity, R.string.enable_gps);
    }
}
