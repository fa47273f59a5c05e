/*
 * Wraps one connected BluetoothGatt and turns two kinds of request into GATT operations: toggling
 * notifications, which sets the local flag and writes the characteristic's configuration
 * descriptor, and writing a characteristic's value.
 */
package com.example.bluetooth.le;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * Sends the requests of {@link Parser#start} to the GATT server that its caller has connected.
 */
public class BluetoothLeService {
    // Client Characteristic Configuration: a peripheral notifies only once this is written.
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothGatt mBluetoothGatt;

    public BluetoothLeService(BluetoothGatt gatt) {
        mBluetoothGatt = gatt;
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        // This only routes incoming notifications locally; the descriptor write below is what
        // tells the peripheral.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor =
                characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // A characteristic without that descriptor gets just the local change and no write.
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public void setCharacteristicValue(BluetoothGattCharacteristic characteristic, byte[] value) {
        // The value is stored on the characteristic object, which writeCharacteristic then sends.
        characteristic.setValue(value);
        mBluetoothGatt.writeCharacteristic(characteristic);
    }
}
