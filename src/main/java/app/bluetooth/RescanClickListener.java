/*
 * Restarts discovery from the dialog's positive button. It clears both scan lists and refreshes
 * the list before starting a new scan, and passes false to setDialogShowing so the dialog stays
 * open.
 */
package app.bluetooth;

import android.content.DialogInterface;

public class RescanClickListener implements DialogInterface.OnClickListener
{
    public final DeviceListDialog owner;

    public RescanClickListener(DeviceListDialog owner)
    {
        this.owner = owner;
    }
    
    @Override
    public void onClick(DialogInterface dialogInterface, int which)
    {
        owner.bluetoothAdapter.cancelDiscovery();
        DeviceScanReceiver.foundDevices.clear();
        DeviceScanReceiver.foundLabels.clear();
        owner.adapter.notifyDataSetChanged();
        owner.bluetoothAdapter.startDiscovery();
        owner.setDialogShowing(owner.dialog, false);
    }

}
