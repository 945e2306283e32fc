/*
 * Receives a characteristic UUID together with its data as a string.
 */
package com.melrarix.weaverlinuxsdk;

public interface BluetoothLeNotificationListener {
    void onDataReceived(String characteristicUuid, String data);
}
