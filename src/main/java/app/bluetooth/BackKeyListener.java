/*
 * Closes the device-list dialog when the back key arrives. It stops discovery, empties both shared
 * scan lists and clears owner.dialog, so the next showDeviceList call builds a fresh dialog.
 */
package app.bluetooth;

import android.content.DialogInterface;
import android.view.KeyEvent;

public class BackKeyListener implements DialogInterface.OnKeyListener
{
    public final DeviceListDialog owner;

    public BackKeyListener(DeviceListDialog owner)
    {
        this.owner = owner;
    }
    
    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event)
    {
        // Returning true marks back as consumed; every other key falls through to default
        // handling.
        boolean isBack = keyCode == KeyEvent.KEYCODE_BACK;
        if (isBack)
        {
            owner.setDialogShowing(owner.dialog, true);
            owner.bluetoothAdapter.cancelDiscovery();
            DeviceScanReceiver.foundDevices.clear();
            DeviceScanReceiver.foundLabels.clear();
            owner.dialog = null;
        }
        return isBack;
    }

}
