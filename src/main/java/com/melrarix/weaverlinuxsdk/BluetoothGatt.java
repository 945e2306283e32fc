package com.melrarix.weaverlinuxsdk;

import com.melrarix.eprServer.eprException;
import com.melrarix.eprServer.eprUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GATT operations on one device through BlueZ's gatttool (found on PATH). Each operation is one
 * gatttool run, so no link is held open between them.
 */
public class BluetoothGatt {

    private static final Pattern SERVICE_LINE = Pattern.compile(
            "attr handle = (0x[0-9a-fA-F]+), end grp handle = (0x[0-9a-fA-F]+) uuid: ([0-9a-fA-F-]+)");
    private static final Pattern CHARACTERISTIC_LINE = Pattern.compile(
            "handle = 0x[0-9a-fA-F]+, char properties = 0x[0-9a-fA-F]+, char value handle = (0x[0-9a-fA-F]+), uuid = ([0-9a-fA-F-]+)");

    private String m_address;
    private List<BluetoothGattCharacteristic> m_characteristics = new ArrayList<>();

    public BluetoothGatt(String address) {
        m_address = address;
    }

    /**
     * Runs gatttool on this device and returns its output lines; a tool that can't run or fails
     * throws.
     */
    private List<String> gatttool(String... args) throws eprException {
        List<String> command = new ArrayList<>(Arrays.asList("gatttool", "-b", m_address));
        command.addAll(Arrays.asList(args));
        List<String> lines = new ArrayList<>();
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            if (process.waitFor() != 0) {
                throw new eprException("gatttool " + args[0] + " failed: " + String.join(" ", lines));
            }
        } catch (IOException | InterruptedException e) {
            throw new eprException("gatttool: " + e.toString());
        }
        return lines;
    }

    private List<BluetoothGattService> readServices() throws eprException {
        List<BluetoothGattService> services = new ArrayList<>();
        for (String line : gatttool("--primary")) {
            Matcher m = SERVICE_LINE.matcher(line);
            if (m.find()) {
                services.add(new BluetoothGattService(m.group(3), m.group(1), m.group(2)));
            }
        }
        return services;
    }

    /**
     * True when the device lists its services.
     */
    public boolean connect() throws eprException {
        return !readServices().isEmpty();
    }

    public boolean checkConnection() throws eprException {
        return connect();
    }

    public void disconnect() {
        m_characteristics.clear();
    }

    public List<BluetoothGattService> getServices() {
        try {
            return readServices();
        } catch (eprException e) {
            eprUtils.log("getServices: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Reads the characteristics and keeps them for writes.
     */
    public List<BluetoothGattCharacteristic> getCharacteristics() {
        List<BluetoothGattCharacteristic> chars = new ArrayList<>();
        try {
            for (String line : gatttool("--characteristics")) {
                Matcher m = CHARACTERISTIC_LINE.matcher(line);
                if (m.find()) {
                    chars.add(new BluetoothGattCharacteristic(m.group(2), m.group(1)));
                }
            }
        } catch (eprException e) {
            eprUtils.log("getCharacteristics: " + e.getMessage());
        }
        m_characteristics = chars;
        return chars;
    }

    /**
     * @return the value's bytes as hex pairs separated by blanks, e.g. "0a 1b"
     */
    public String readCharacteristicValueByUuid(String uuid) throws eprException {
        for (String line : gatttool("--char-read", "--uuid=" + uuid)) {
            int valueAt = line.indexOf("value:");
            if (valueAt >= 0) {
                return line.substring(valueAt + "value:".length()).trim();
            }
        }
        throw new eprException("gatttool: no value read for " + uuid);
    }

    /**
     * Writes hex (e.g. "0aff") to the characteristic's value handle, taken from the kept
     * characteristics.
     */
    public void writeCharacteristicUuid(String uuid, String hex) {
        for (BluetoothGattCharacteristic characteristic : m_characteristics) {
            if (characteristic.getUuid().equalsIgnoreCase(uuid)) {
                try {
                    gatttool("--char-write-req", "--handle=" + characteristic.getValueHandle(), "--value=" + hex);
                } catch (eprException e) {
                    eprUtils.log("writeCharacteristicUuid: " + e.getMessage());
                }
                return;
            }
        }
        eprUtils.log("writeCharacteristicUuid: unknown characteristic " + uuid);
    }
}
