package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs: log in to a device, connect with a key and read its device list. */
class DeviceSessionTest {
    static final String DEVICE = "_device._tcp.local";

    @BeforeAll
    static void startStandIns() throws Exception {
        StandIn.device();
    }

    @Test
    void loginAcceptedStoresKeyAndLoginInfo() {
        DeviceSession session = new DeviceSession(DEVICE, "device");
        assertTrue(session.login("127.0.0.1", "admin", "secret", "token"));
        assertTrue(session.connected);
        assertEquals(36, session.key.length());
        assertEquals("normal", session.loginType);
        assertEquals("welcome admin", session.loginMessage);
    }

    @Test
    void loginRefused() {
        // the device answers 401; its binding does not bind the status, so the code alone refuses
        assertFalse(new DeviceSession(DEVICE, "device").login("127.0.0.1", "admin", "wrong", null));
        // a template-only login whose status.success is false
        assertFalse(new DeviceSession("_kiosk._tcp.local", "kiosk").login("127.0.0.1", "admin", "x", null));
        assertTrue(new DeviceSession("_kiosk._tcp.local", "kiosk").login("127.0.0.1", "guest", "x", null));
    }

    @Test
    void deviceListIsFlattenedWithoutDuplicates() {
        DeviceSession first = new DeviceSession(DEVICE, "device");
        assertTrue(first.login("127.0.0.1", "admin", "secret", null));

        DeviceSession session = new DeviceSession(DEVICE, "device");
        // Before any login or connect, the list is expected to be null rather than empty.
        assertNull(session.getServiceList("all"));
        assertTrue(session.connectWithKey("127.0.0.1", first.key, "token"));
        JSONArray devices = session.getServiceList("all");
        assertEquals(3, devices.length());
        assertEquals("Desk lamp", devices.getJSONObject(0).getString("name"));
        assertEquals("Ceiling", devices.getJSONObject(1).getString("name"));
        assertEquals("th-1", devices.getJSONObject(2).getString("id"));
    }
}
