/*
 * Holds an address and a name given at construction. getType always reports DEVICE_TYPE_UNKNOWN,
 * and each getBluetoothGatt call builds a new BluetoothGatt for the stored address.
 */
package com.melrarix.weaverlinuxsdk;

public class BluetoothDevice
{
    public final static int DEVICE_TYPE_DUAL = 3;
    public final static int DEVICE_TYPE_LE   = 2;
    public final static int DEVICE_TYPE_UNKNOWN = 0;
    private String m_address;
    private String m_name;

    public BluetoothDevice(String address, String name) {
        m_address = address;
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    public String getAdress() {
        return m_address;
    }
    public int getType() {
        return DEVICE_TYPE_UNKNOWN;
    }

    public BluetoothGatt getBluetoothGatt() {
        return new BluetoothGatt(m_address);
    }
}
