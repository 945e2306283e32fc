/*
 * Receives BluetoothBeaconData objects through one callback method.
 */
package com.melrarix.weaverlinuxsdk;

public interface BluetoothBeaconScanListener {
    void onBeaconDataReceived(BluetoothBeaconData data);
}
