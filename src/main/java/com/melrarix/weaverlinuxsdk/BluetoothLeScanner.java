package com.melrarix.weaverlinuxsdk;

import com.melrarix.eprServer.eprUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An LE scan through BlueZ's hcitool (found on PATH), from startScan until killScan.
 */
public class BluetoothLeScanner {

    private static final int SCAN_FAILED_TOOL = 1;    // hcitool could not be started

    private static final Pattern DEVICE_LINE = Pattern.compile("^(([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}) (.*)$");
    private static final String UNKNOWN_NAME = "(unknown)";

    private Process m_process;
    private Thread m_reader;
    private BluetoothLeScanListener m_listener;
    private final Map<String, BluetoothDevice> m_devices = new LinkedHashMap<>();

    public void startScan(String adapter, BluetoothLeScanListener listener) {
        m_listener = listener;
        try {
            m_process = new ProcessBuilder("hcitool", "-i", adapter, "lescan").redirectErrorStream(true).start();
        } catch (IOException e) {
            eprUtils.log("hcitool lescan: " + e.toString());
            m_process = null;
            return;
        }
        m_reader = new Thread(this::readDevices);
        m_reader.start();
    }

    private void readDevices() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(m_process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher m = DEVICE_LINE.matcher(line.trim());
                if (m.matches()) {
                    String address = m.group(1);
                    String name = m.group(3);
                    synchronized (m_devices) {
                        // One device per address; a name seen later replaces "(unknown)"
                        BluetoothDevice known = m_devices.get(address);
                        if (known == null || (known.getName().equals(UNKNOWN_NAME) && !name.equals(UNKNOWN_NAME))) {
                            m_devices.put(address, new BluetoothDevice(address, name));
                        }
                    }
                }
            }
        } catch (IOException e) {
            eprUtils.log("hcitool lescan: " + e.toString());
        }
    }

    /**
     * Stops the scan and hands the devices found to the listener, or reports that the tool could
     * not run.
     */
    public void killScan() {
        if (m_process == null) {
            m_listener.onScanFailed(SCAN_FAILED_TOOL);
            return;
        }
        boolean failed = !m_process.isAlive() && m_process.exitValue() != 0;
        m_process.destroy();
        try {
            m_reader.join(1000);
        } catch (InterruptedException e) {
            eprUtils.log("hcitool lescan: interrupted");
        }
        if (failed) {
            m_listener.onScanFailed(m_process.exitValue());
        } else {
            synchronized (m_devices) {
                m_listener.onScanResults(new ArrayList<>(m_devices.values()));
            }
        }
    }
}
