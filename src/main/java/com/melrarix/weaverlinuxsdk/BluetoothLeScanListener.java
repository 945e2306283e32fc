/*
 * Scan callback with one method for a failure code and one for the list of found devices.
 */
package com.melrarix.weaverlinuxsdk;

import java.util.List;

public interface BluetoothLeScanListener {
    void onScanFailed(int errorCode);

    void onScanResults(List<BluetoothDevice> scanResults);
}
