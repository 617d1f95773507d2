/*
 * Handles the dialog's negative button. With a device picked, it posts connectMessage carrying
 * that device, closes the dialog, empties the scan lists and stops discovery. With none picked, it
 * keeps the dialog open and posts cancelMessage.
 */
package app.bluetooth;

import android.content.DialogInterface;

public class DeviceConnectClickListener implements DialogInterface.OnClickListener
{
    public final DeviceListDialog owner;
    public DeviceConnectClickListener(DeviceListDialog owner)
    {
        this.owner = owner;
    }
    
    @Override
    public void onClick(DialogInterface dialogInterface, int which)
    {
        if (owner.selectedDevice != null)
        {
            owner.handler.obtainMessage(owner.connectMessage, owner.selectedDevice).sendToTarget();
            owner.setDialogShowing(owner.dialog, true);
            DeviceScanReceiver.foundDevices.clear();
            DeviceScanReceiver.foundLabels.clear();
            owner.dialog = null;
            owner.bluetoothAdapter.cancelDiscovery();
        }
        else
        {
            // Passing false makes the dismiss inside setDialogShowing do nothing, so the list
            // stays on screen.
            owner.setDialogShowing(owner.dialog, false);
            owner.handler.obtainMessage(owner.cancelMessage).sendToTarget();
        }
    }

}
