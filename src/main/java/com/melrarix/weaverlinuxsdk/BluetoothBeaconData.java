package com.melrarix.weaverlinuxsdk;

/**
 * Beacon data handed to a BluetoothBeaconScanListener.
 */
public class BluetoothBeaconData {
}
