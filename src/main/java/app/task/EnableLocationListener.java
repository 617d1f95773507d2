/*
 * Dialog button handler that opens the system location settings screen; the activity gets the
 * result back under request code 2.
 */
package app.task;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.sccs.smartcard.MainActivity;

public class EnableLocationListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public EnableLocationListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivityForResult(intent, 2);
    }
}
