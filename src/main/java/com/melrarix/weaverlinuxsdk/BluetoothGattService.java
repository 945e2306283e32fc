/*
 * Holds a service UUID with its start and end handles, keeping the handles as the given strings;
 * BleActions decodes them to bound characteristic value handles.
 */
package com.melrarix.weaverlinuxsdk;

import java.util.UUID;

public class BluetoothGattService {

    private UUID m_uuid;
    private String m_startHandle;
    private String m_endHandle;

    public BluetoothGattService(String uuid,String startHandle,String endHandle)
    {
        // UUID.fromString throws IllegalArgumentException on a malformed string, so construction
        // fails.
        m_uuid = UUID.fromString(uuid);
        m_startHandle = startHandle;
        m_endHandle = endHandle;
    }

    public UUID getUuid()
    {
        return  m_uuid;
    }
    public String getStartHandle()
    {
        return m_startHandle;
    }
    public String getEndHandle()
    {
        return  m_endHandle;
    }
}
