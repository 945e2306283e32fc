package com.melrarix.weaverlinuxsdk;

public class BluetoothGattCharacteristic {

    private String m_uuid;
    private String m_valueHandle;

    public BluetoothGattCharacteristic(String uuid, String valueHandle)
    {
        m_uuid = uuid;
        m_valueHandle = valueHandle;
    }

    public String getUuid()
    {
        return m_uuid;
    }

    public String getValueHandle()
    {
        return m_valueHandle;
    }
}
