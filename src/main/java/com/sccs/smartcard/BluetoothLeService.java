package com.sccs.smartcard;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

/**
 * The fingerprint reader's BLE link: connects GATT to the reader, writes request packets and posts
 * the reassembled replies to handler.
 */
public class BluetoothLeService extends Service {

    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
    public Handler handler;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void connect(String address) {
        throw new UnsupportedOperationException("Fingerprint reader: connect, register and verify");
    }

    public void writeData(byte[] data) {
        throw new UnsupportedOperationException("Fingerprint reader: connect, register and verify");
    }
}
