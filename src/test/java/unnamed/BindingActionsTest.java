package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramSocket;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs: run a binding's HTTP, RAW and template-only actions against the device stand-in. */
class BindingActionsTest {
    static ServiceInvoker device;

    @BeforeAll
    static void startStandIns() throws Exception {
        StandIn.device();
        device = new ServiceInvoker("_device._tcp.local", "device");
    }

    static JSONObject params() {
        // Each call gives a new object, so the $ keys that one call adds never reach another call.
        return new JSONObject().put("ip", "127.0.0.1");
    }

    @Test
    void httpJsonBodyWithBlocksAndTranslationTable() {
        // DeviceServer.level stores max(0, min(100, level)), so asking for 150 leaves the level at
        // 100.
        JSONObject result = (JSONObject) device.invokeAction("setLevel", params().put("$id", "hall").put("$level", 150));
        assertEquals(200, result.getInt("ResponseCode"));
        assertEquals(100, result.getInt("level"));
        assertTrue(result.getBoolean("clamped"));       // pre-body kept the level asked for
        assertEquals("full", result.getString("name"));
        assertEquals(100, ((JSONObject) device.invokeAction("lastLevel", params())).getInt("level"));   // post-response

        result = (JSONObject) device.invokeAction("setLevel", params().put("$id", "hall").put("$level", 40));
        assertEquals(100, result.getInt("previous"));
        assertFalse(result.getBoolean("clamped"));
        assertEquals("dim", result.getString("name"));  // the table's default
        assertEquals("[100,40]", result.getJSONArray("levels").toString());    // an array of two expressions
        assertEquals(40, ((JSONObject) device.invokeAction("levelReport", params())).getInt("last"));  // no body

        // Non-ASCII ids reach the device whole, so two that differ only there are two devices.
        device.invokeAction("setLevel", params().put("$id", "K\u00fcche").put("$level", 30));
        assertEquals(0, ((JSONObject) device.invokeAction("setLevel", params().put("$id", "K\u00f6che").put("$level", 50))).getInt("previous"));
    }

    @Test
    void httpFormAndXmlBodies() {
        JSONObject form = (JSONObject) device.invokeAction("sendForm", params().put("$name", "Desk lamp").put("$note", "a&b=c"));
        assertEquals("Desk lamp", form.getJSONObject("fields").getString("name"));
        assertEquals("a&b=c", form.getJSONObject("fields").getString("note"));
        assertEquals(2, form.getInt("count"));

        JSONObject xml = (JSONObject) device.invokeAction("sendXml", params().put("$name", "lamp").put("$mode", "eco"));
        assertEquals("LAMP", xml.getString("name"));
        assertEquals("ECO", xml.getString("mode"));
    }

    @Test
    void rawUdpPredicateKeepsOneReplyAndDropsAnother() {
        // Command 1 makes the UDP responder answer 0xA5 0x01 followed by "hello lamp", which is 2
        // + 10 = 12 bytes, the length checked below.
        JSONArray replies = (JSONArray) device.invokeAction("probe", params().put("$name", "lamp"));
        assertEquals(1, replies.length());
        JSONObject reply = replies.getJSONObject(0);
        assertEquals("hello lamp", reply.getString("greeting"));
        assertEquals("127.0.0.1", reply.getString("from"));
        assertEquals(12, reply.getInt("length"));       // set by pre-response
    }

    @Test
    void rawUdpEscapesAndPostBody() {
        // The five characters backslash, 0, 1, A, B go out as the bytes 1, 'A', 'B' after command
        // byte 2. The responder sums the bytes after the command, 1 + 65 + 66 = 132, and answers
        // that sum as two bytes, high byte first.
        JSONObject result = (JSONObject) device.invokeAction("checksum", params().put("$data", "\\01AB"));
        assertEquals(1 + 'A' + 'B', result.getInt("sum"));
        assertEquals(4, result.getInt("sent"));   // post-body sees the 4 bytes sent, not the escaped text
    }

    @Test
    void udpQueryShortTimeoutAndFailedSend() throws Exception {
        List<?> replies = new UdpQuery("127.0.0.1", 18082, new JSONObject().put("timeout", 90)).queryUdp(new byte[] {1, 'x'}, 2);
        assertEquals(1, replies.size());     // a timeout under 100 ms still sends and waits
        // No route to this address in the test namespace: the failed send still frees the bound port.
        new UdpQuery("198.51.100.1", 18099, new JSONObject().put("port_binding", true)).queryUdp(new byte[1], 1);
        // This throws BindException if the query above still held port 18099, and that fails the
        // test.
        new DatagramSocket(18099).close();
    }

    @Test
    void rawTcpReplyFromPeerThatCloses() {
        // The TCP responder writes "TCP:ping", waits 50 ms, writes ":4" and then closes the
        // connection, so both expected fields need the reply read through both writes.
        JSONObject result = (JSONObject) device.invokeAction("echo", params().put("$text", "ping"));
        assertEquals("ping", result.getString("echo"));
        assertEquals("4", result.getString("length"));
    }

    @Test
    void templateOnlyActionWithIndirectActionAndIterators() {
        // With minLights 2, the inventory keeps kitchen (2 lights) and study (3) and drops hall
        // (1), in the inventory's order.
        JSONObject result = (JSONObject) device.invokeAction("summary", params().put("$minLights", 2));
        assertEquals("Rooms with 2 or more lights", result.getString("title"));
        JSONArray rooms = result.getJSONArray("rooms");
        assertEquals(2, rooms.length());
        assertEquals("kitchen", rooms.getJSONObject(0).getString("room"));
        assertEquals("study", rooms.getJSONObject(1).getString("room"));
        JSONArray squares = result.getJSONArray("squares");
        assertEquals(3, squares.length());
        assertEquals(9, squares.getJSONObject(2).getInt("square"));
    }

    @Test
    void unknownActionGivesNull() {
        // An action name the binding lacks is expected to give null rather than an exception.
        assertNull(device.invokeAction("noSuchAction", params()));
    }
}
