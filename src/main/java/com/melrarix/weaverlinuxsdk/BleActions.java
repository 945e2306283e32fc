/*
 * Serves BLE requests from eprNetBle by keeping one BluetoothGatt per MAC address in mGattLayer.
 * bleConnect fills that map, and bleDisconnect or bleShutdown empty it. getServices, getChars,
 * getValue and setValue look an address up in the map and give an empty array, null, or no write
 * when it is not connected, so bleConnect must come first. Service and characteristic lists are
 * packed as ASCII bytes, and values pass to and from the GATT layer as hex strings. bleDiscover
 * starts a scan with this object as listener, and onScanResults fills mDevList and sets mReady,
 * which bleDiscover polls.
 */
package com.melrarix.weaverlinuxsdk;

import com.melrarix.eprServer.eprException;
import com.melrarix.eprServer.eprNetBle;
import com.melrarix.eprServer.eprUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleActions implements eprNetBle.eprBleActionCallbacks, BluetoothLeScanListener {
    /**
     * Holds the latest scan's devices as "address name" strings.
     */
    List<String> mDevList = new ArrayList<>();
    /**
     * Set by onScanResults and cleared by onScanFailed and bleDiscover; bleDiscover waits on it.
     */
    private boolean mReady = false;

    /**
     * A key is added only after connect succeeds.
     */
    Map<String,BluetoothGatt> mGattLayer = new HashMap<>();

    @Override
    public byte[] getServices(String bleMac,int timeout) {

        // UUIDs are written back to back with no separator; a UUID string is 36 characters, so 113
        // whole entries fit in 4096 bytes and the 114th is cut partway.
        byte buf[] = new byte[4096];
        int index = 0;
        BluetoothGatt btGatt = mGattLayer.get(bleMac);
        if (btGatt != null) {
            List<BluetoothGattService> services = btGatt.getServices();
            for (BluetoothGattService line : services) {
                String entry = line.getUuid().toString();
                for (int i = 0; i < entry.length() && index<buf.length; i++) {
                    buf[index++] = (byte) entry.charAt(i);
                }
            }
        }
        // Trims to the bytes written, so an unknown address gives an empty array.
        return Arrays.copyOf(buf, index);
    }

    @Override
    public byte[] getChars(String bleMac,String serviceId, int timeout) {

        // Each entry is "00", then the value handle, then the UUID, with no separator. Anything
        // past 4096 bytes is dropped. Only the characteristics whose value handle lies in the
        // service's handle range are listed.
        byte buf[] = new byte[4096];
        int index = 0;
        BluetoothGatt btGatt = mGattLayer.get(bleMac);
        if (btGatt != null) {
            List<BluetoothGattCharacteristic> chars = btGatt.getCharacteristics();
            // 1 to 0 is an empty range, so when no service UUID matches, no characteristic passes
            // the filter.
            int start = 1, end = 0;
            for (BluetoothGattService service : btGatt.getServices()) {
                // If several services match, the last one's range is used.
                if (service.getUuid().toString().equalsIgnoreCase(serviceId)) {
                    // Integer.decode reads decimal, or hex with a 0x or # prefix, so "0x000c"
                    // gives 12; a string it cannot parse throws NumberFormatException.
                    start = Integer.decode(service.getStartHandle());
                    end = Integer.decode(service.getEndHandle());
                }
            }
            for (BluetoothGattCharacteristic line : chars) {
                String uuid = line.getUuid();
                String vHandle = line.getValueHandle();
                if (Integer.decode(vHandle) < start || Integer.decode(vHandle) > end)
                    continue;
                String entry = "00" + vHandle + uuid;
                for (int i = 0; i < entry.length() && index<buf.length; i++) {
                    buf[index++] = (byte) entry.charAt(i);
                }
            }
        }
        return Arrays.copyOf(buf, index);
    }

    @Override
    public byte[] getValue(String bleMac,String charId,int timeout)
    {
        BluetoothGatt btGatt = mGattLayer.get(bleMac);
        if (btGatt != null){
            try {
                String hexString = btGatt.readCharacteristicValueByUuid(charId);
                // each byte takes three characters: two hex digits and a separator
                int len = hexString.length();
                // For "0a ff", length 5 gives (5 + 1) / 3 = 2 bytes, 0x0a and 0xff.
                byte[] data = new byte[(len + 1) / 3];
                // Reads the digits at i and i + 1 and steps over the separator; Character.digit
                // gives -1 for a non-hex character.
                for (int i = 0; i < len; i += 3) {
                    data[i / 3] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                            + Character.digit(hexString.charAt(i + 1), 16));
                }
                return data;
            }
            catch (eprException e)
            {
                // A failed read is logged and falls through to return null.
                eprUtils.log("getValue exception: " + e.toString());
            }
        }
        // Null both for an unknown address and for a failed read.
        return null;
    }

    @Override
    public void setValue(String bleMac,String charId,byte[] value,int timeout)
    {
        char[] hexArray = "0123456789abcdef".toCharArray();
        // A null value throws NullPointerException here, before the address is checked.
        int len = value.length * 2;
        char[] hexChars = new char[len];
        String handleId = null;
        BluetoothGatt btGatt = mGattLayer.get(bleMac);
        if (btGatt != null){
            // Each byte becomes two lowercase hex digits, high nibble first, with no separator, so
            // {0x0A, 0xFF} gives "0aff".
            for ( int j = 0; j < len/2; j++ ) {
                // Masking turns the signed byte into 0 to 255, so -1 becomes 255 and picks 'f' and
                // 'f' rather than a negative index.
                int v = value[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            String valueStr = new String(hexChars);
            // Nothing is written when the address is not in the map.
            btGatt.writeCharacteristicUuid(charId, valueStr);
        }
    }

    @Override
    public void bleDisconnect(String bleMac)
    {
        eprUtils.log("BLE disconnect address: " + bleMac);
        // An unknown address is only logged.
        if (mGattLayer.containsKey(bleMac))
        {
            mGattLayer.get(bleMac).disconnect();
            mGattLayer.remove(bleMac);
            eprUtils.log("BLE address " + bleMac + " disconnected!");
        }
        else {
            eprUtils.log("BLE address " + bleMac + " not connected. Ignoring request...");
        }
    }

    @Override
    public boolean bleConnect(String bleMac)
    {
        eprUtils.log("BLE connect to address: " + bleMac);
        boolean isConnected =false;
        try
        {
            // An existing entry is kept only if checkConnection reports it live; otherwise a new
            // BluetoothGatt is made and, on success, replaces it in the map.
            if (mGattLayer.containsKey(bleMac)) {
               isConnected = mGattLayer.get(bleMac).checkConnection();
            }
            if (isConnected) {
                eprUtils.log("Ble address " + bleMac + " already connceted. Ignoring connection request!");
            } else {
                BluetoothGatt btGatt = new BluetoothGatt(bleMac);
                isConnected = btGatt.connect();
                if (isConnected) {
                    mGattLayer.put(bleMac, btGatt);
                    eprUtils.log("Ble address " + bleMac + " connceted.");
                    btGatt.getCharacteristics();
                } else {
                    eprUtils.log("Ble address " + bleMac + " conncetion failed!");
                }
            }
        }
        catch (eprException e)
        {
            // The method then returns whatever isConnected held when the exception was thrown.
            eprUtils.log("bleConnect exception: " + e.toString());
        }
        return isConnected;
    }

    @Override
    public void bleShutdown()
    {
        eprUtils.log("BLE shutdown");
        // Entries are only disconnected in the loop, and the map is cleared afterwards, because
        // removing during the for-each would throw ConcurrentModificationException.
        for (Map.Entry<String,BluetoothGatt> entry : mGattLayer.entrySet()) {
            String bleMac = entry.getKey();
            BluetoothGatt btGatt = entry.getValue();
            eprUtils.log("BLE address " + bleMac + " disconnected!");
            btGatt.disconnect();
        }
        mGattLayer.clear();
    }

    @Override
    public void onScanFailed(int errorCode) {
        eprUtils.log("BLE scan: Error during scan");
        // With mReady false, bleDiscover waits out its whole second timeout.
        mReady = false;
        return;
    }

    @Override
    public void onScanResults(List<BluetoothDevice> scanResults) {
        eprUtils.log("LEScan complete.....Found "+ scanResults.size()+" entries");
        for (BluetoothDevice bluetoothDevice : scanResults) {
            String address = bluetoothDevice.getAdress();
            String name = bluetoothDevice.getName();
            eprUtils.log("Discovered Address " + address + " Name " + name);
            // Stored as "address name", in the list of the current scan.
            mDevList.add(address+" "+name);
        }
        // Tells the polling loop in bleDiscover that results have arrived.
        mReady = true;
    }

    /**
     * Sleeps for timeout milliseconds while the scan runs, then waits up to another timeout for
     * onScanResults, so a timeout of 5000 can take about 10 seconds in all.
     */
    @Override
    public List<String> bleDiscover(int timeout) {
        BluetoothLeScanner leScan = new BluetoothLeScanner();
        // Each scan starts with a new list, so an earlier caller's list is left as it was.
        mDevList = new ArrayList<>();
        try {
            // Scans on the hci0 adapter, with this object receiving onScanResults or onScanFailed.
            leScan.startScan("hci0", this);
            mReady = false;
            Thread.sleep(timeout);
            leScan.killScan();
        } catch (InterruptedException e) {
            // The scan is stopped all the same, and the interrupt kept for the caller.
            leScan.killScan();
            Thread.currentThread().interrupt();
        }
        eprUtils.log("Waiting for BLE scan to complete....");
        long startTime = System.currentTimeMillis();

        // Polls every 10 ms; an interrupt here is printed and the wait goes on.
        while (!mReady && (System.currentTimeMillis() - startTime) < timeout)
        {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (mReady) {
            eprUtils.log("BLE scan complete!");
            mReady = false;
        } else {
            eprUtils.log("BLE scan failed!. Double Timeout");
        }
        // Returns this scan's list itself, not a copy.
        return mDevList;
    }

}
