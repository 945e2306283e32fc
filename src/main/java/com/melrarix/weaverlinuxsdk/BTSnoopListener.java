/*
 * Receives packets as raw byte arrays through one callback method.
 */
package com.melrarix.weaverlinuxsdk;

public interface BTSnoopListener{
    void processBTSnoopRecord(byte[] packet);
}
