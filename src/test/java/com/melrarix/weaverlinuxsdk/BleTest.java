package com.melrarix.weaverlinuxsdk;

import static org.junit.jupiter.api.Assertions.*;

import com.melrarix.sdk.WeaverSdk;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import unnamed.DeviceDiscovery;
import unnamed.DeviceSession;
import unnamed.ServiceInvoker;
import unnamed.StandIn;

/** Jobs: BLE through BleActions as the SDK registers it, over the gatttool and hcitool stand-ins. */
class BleTest {
    static final String THERMO = "C4:7C:8D:6A:11:01", BULB = "C4:7C:8D:6A:11:02", ABSENT = "00:11:22:33:44:55";
    static final String NAME = "00002a00-0000-1000-8000-00805f9b34fb", ALERT = "00002a06-0000-1000-8000-00805f9b34fb";
    static final BleActions ble = (BleActions) WeaverSdk.mBleActionCallbacks;

    @BeforeAll
    static void freshDevicesAndCloud() throws Exception {
        try (Stream<Path> files = Files.walk(Path.of(System.getenv("BLE_STATE")))) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (java.nio.file.NoSuchFileException e) {
            // nothing written yet
        }
        StandIn.cloud();
    }

    @Test
    void bleDiscoverListsEachDeviceOnce() {
        List first = ble.bleDiscover(300);
        assertEquals(List.of(THERMO + " Thermo", BULB + " Bulb"), first);
        List second = ble.bleDiscover(300);
        assertEquals(2, second.size());
        assertEquals(2, first.size());
    }

    @Test
    void connectDisconnectAndShutdown() {
        assertTrue(ble.bleConnect(THERMO));
        assertFalse(ble.bleConnect(ABSENT));
        ble.bleDisconnect(THERMO);
        assertEquals(0, ble.getServices(THERMO, -1).length);
        assertTrue(ble.bleConnect(THERMO));
        assertTrue(ble.bleConnect(BULB));
        ble.bleShutdown();
        assertEquals(0, ble.getServices(BULB, -1).length);
    }

    @Test
    void servicesCharacteristicsAndValues() {
        assertTrue(ble.bleConnect(THERMO));
        assertEquals("00001800-0000-1000-8000-00805f9b34fb0000181a-0000-1000-8000-00805f9b34fb",
                new String(ble.getServices(THERMO, -1), StandardCharsets.ISO_8859_1));
        String chars = new String(ble.getChars(THERMO, "0000181a-0000-1000-8000-00805f9b34fb", -1), StandardCharsets.ISO_8859_1);
        assertEquals(3 * 44, chars.length());          // the service's own, 2a00 of 1800 left out
        assertTrue(chars.endsWith("000x000d" + ALERT));
        assertArrayEquals("Thermo".getBytes(StandardCharsets.ISO_8859_1), ble.getValue(THERMO, NAME, -1));
        ble.setValue(THERMO, ALERT, new byte[] {0x0a, (byte) 0xff}, -1);
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, ble.getValue(THERMO, ALERT, -1));
        assertNull(ble.getValue(BULB, NAME, -1));       // not connected
    }

    @Test
    void rawBleActionsReadAndWrite() {
        assertTrue(ble.bleConnect(THERMO));
        ServiceInvoker invoker = new ServiceInvoker("_blegen._ble.local", "blegen");
        JSONObject params = new JSONObject().put("ip", THERMO);
        assertEquals(0x092a, ((JSONObject) invoker.invokeAction("readTemperature", params)).getInt("centiCelsius"));
        invoker.invokeAction("setAlert", new JSONObject().put("ip", THERMO).put("$level", 2));
        assertEquals(2, ((JSONObject) invoker.invokeAction("readAlert", params)).getInt("level"));
    }

    @Test
    void bleScanThroughDiscovery() {
        JSONObject command = new JSONObject().put("command", "bleScan")
                .put("ipList", new JSONArray().put(new JSONObject().put("ipAddress", BULB)));
        JSONArray found = new JSONObject(DeviceDiscovery.discover(command.toString(), "")).getJSONArray("discoveryScan");
        assertEquals(1, found.length());
        assertEquals("Bulb", found.getJSONObject(0).getString("name"));
        assertEquals(BULB, found.getJSONObject(0).getString("ipAddress"));
        assertFalse(ble.mGattLayer.containsKey(BULB));  // the session disconnected
    }

    @Test
    void bleSessionConnectsAndDisconnects() {
        DeviceSession session = new DeviceSession("_blegen._ble.local", "blegen");
        assertTrue(session.login(BULB, "", "", null));
        assertTrue(ble.mGattLayer.containsKey(BULB));
        session.disconnect();
        assertFalse(ble.mGattLayer.containsKey(BULB));
        assertFalse(new DeviceSession("_blegen._ble.local", "blegen").login(ABSENT, "", "", null));
    }
}
