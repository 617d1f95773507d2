/*
 * Enables notifications on a thread of its own, started by onServicesDiscovered. It writes the
 * descriptor and waits up to 4 s for onDescriptorWrite to clear descriptorWriting, trying at most
 * three times until notificationsEnabled is set. It stops early when the link drops or gatt
 * becomes null.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.SystemClock;

public class DescriptorWriteThread extends Thread {
    public final GattCallbackHandler callback;

    public final BluetoothGattDescriptor descriptor;

    public DescriptorWriteThread(GattCallbackHandler handler, BluetoothGattDescriptor descriptor) {
        this.callback = handler;
        this.descriptor = descriptor;
    }

    @Override
    public void run() {
        this.callback.owner.descriptorWriting = false;
        // up to three attempts to enable notifications
        int retry = 3;
        while (!this.callback.owner.notificationsEnabled && retry > 0) {
            this.callback.owner.descriptorWriting = true;
            if (!this.callback.owner.connected) {
                return;
            }
            BluetoothGatt gatt = this.callback.owner.gatt;
            if (gatt == null) {
                break;
            }
            gatt.writeDescriptor(this.descriptor);
            long ticks = SystemClock.elapsedRealtime();
            // The wait spins without sleeping; a failed write clears descriptorWriting but not
            // notificationsEnabled, so another try follows.
            while (this.callback.owner.descriptorWriting) {
                if (SystemClock.elapsedRealtime() - ticks > 4000) {
                    break;
                }

                if (!this.callback.owner.connected)
                    break;

                if (this.callback.owner.gatt == null)
                    break;
            }

            retry--;
        }
    }
}
