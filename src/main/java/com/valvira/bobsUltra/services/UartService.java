package com.valvira.bobsUltra.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.UUID;

/**
 * Holds the Bluetooth LE link to the bed and writes command frames to the RX characteristic of its
 * Nordic UART service. A bed ready for commands, and a lost link, are told inside the app with a
 * local ACTION_CONNECTION_STATE_CHANGED broadcast whose EXTRA_STATE is STATE_CONNECTED or
 * STATE_DISCONNECTED.
 */
public class UartService extends Service {

    public static final UUID UART_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID RX_CHARACTERISTIC = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");

    private final IBinder binder = new LocalBinder();
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic rxCharacteristic;

    public class LocalBinder extends Binder {
        public UartService getService() {
            return UartService.this;
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // status is not checked. Only newState decides.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The bed is told as connected once its RX characteristic is found.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // This is cleared before the broadcast, so a receiver that calls hasConnection
                // sees false.
                rxCharacteristic = null;
                broadcastState(BluetoothAdapter.STATE_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService uart = gatt.getService(UART_SERVICE);
            // If discovery fails or the service is absent, nothing is broadcast. The app then
            // stays not connected and gets no message.
            if (status == BluetoothGatt.GATT_SUCCESS && uart != null)
                rxCharacteristic = uart.getCharacteristic(RX_CHARACTERISTIC);
            // This is also false when the service lacks the RX characteristic.
            if (hasConnection())
                broadcastState(BluetoothAdapter.STATE_CONNECTED);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        super.onDestroy();
    }

    /**
     * Starts connecting to the bed at this address, dropping any earlier link. Returns false when
     * there is no Bluetooth adapter or no address.
     */
    public boolean connect(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || address == null)
            return false;
        // Every link shares gattCallback, so the old link is closed first. An old link left open
        // could still report into the new link's state.
        if (bluetoothGatt != null)
            bluetoothGatt.close();
        rxCharacteristic = null;
        // false asks for a direct connection now, instead of waiting in the background for the bed
        // to appear.
        bluetoothGatt = adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        return bluetoothGatt != null;
    }

    /**
     * True while the bed is connected: its RX characteristic is found after connecting and dropped
     * on disconnect.
     */
    public boolean hasConnection() {
        return rxCharacteristic != null;
    }

    /**
     * Writes one frame to the bed; writeType is a BluetoothGattCharacteristic.WRITE_TYPE_ value.
     */
    public boolean write(byte[] value, int writeType) {
        // Precondition: hasConnection() is true. Otherwise rxCharacteristic is null and this
        // throws NullPointerException.
        rxCharacteristic.setValue(value);
        rxCharacteristic.setWriteType(writeType);
        // false means Android did not queue the write. The outcome of the write arrives later in
        // onCharacteristicWrite.
        return bluetoothGatt.writeCharacteristic(rxCharacteristic);
    }

    private void broadcastState(int state) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intent.putExtra(BluetoothAdapter.EXTRA_STATE, state);
        // Only receivers registered with LocalBroadcastManager in this process get this.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
