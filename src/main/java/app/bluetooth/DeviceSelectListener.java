/*
 * Records the device tapped in the list and stops discovery. The index which maps straight into
 * foundDevices because the adapter wraps that same list; the dialog stays open until a button is
 * pressed.
 */
package app.bluetooth;

import android.content.DialogInterface;

import app.bluetooth.device.BluetoothState;

public class DeviceSelectListener implements DialogInterface.OnClickListener
{
    public final DeviceListDialog owner;
    public DeviceSelectListener(DeviceListDialog owner)
    {
        this.owner = owner;
    }
    
    @Override
    public void onClick(DialogInterface dialogInterface, int which)
    {
        BluetoothState.cancelDiscovery();
        owner.selectedDevice = DeviceScanReceiver.foundDevices.get(which).device;
    }

}
