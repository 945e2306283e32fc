package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs: each DeviceDiscovery.discover command, against the stand-ins and a real DNS server. */
class DeviceDiscoveryTest {
    static Process dnsmasq;

    @BeforeAll
    static void startStandIns() throws Exception {
        StandIn.device();
        StandIn.start("DiscoveryServer.java", "LivingRoom");
        dnsmasq = new ProcessBuilder("dnsmasq", "--keep-in-foreground", "--no-resolv", "--no-hosts",
                "--listen-address=127.0.0.1", "--bind-interfaces", "--port=53", "--user=root", "--group=",
                "--pid-file=", "--log-facility=-", "--host-record=lamp.lan,127.0.0.2",
                "--host-record=printer.lan,127.0.0.3").redirectErrorStream(true).start();
        // Blocks until dnsmasq prints its first line; with --log-facility=- and stderr merged into
        // stdout, that line comes once dnsmasq has started, so no scan runs before the DNS server
        // is up. The rest of its output is never read.
        new BufferedReader(new InputStreamReader(dnsmasq.getInputStream())).readLine();   // "started, ..."
    }

    @AfterAll
    static void stopDns() {
        dnsmasq.destroy();
    }

    @BeforeEach
    void forgetEarlierScans() {
        // DeviceDiscovery's static state outlives each test; replacing the cache and zeroing
        // lastScanTime keeps one test's scans from standing in for the next test's.
        DeviceDiscovery.deviceCache = new DiscoveryCache();
        for (DeviceDiscovery.ScanProtocol protocol : DeviceDiscovery.ScanProtocol.values()) {
            protocol.lastScanTime = 0;
        }
    }

    /**
     * With no addresses the ipList is still present but empty; iotScan adds its own entries, each
     * with a vendor.
     */
    static JSONObject command(String name, String... ips) {
        JSONArray ipList = new JSONArray();
        for (String ip : ips) {
            ipList.put(new JSONObject().put("ipAddress", ip));
        }
        return new JSONObject().put("command", name).put("ipList", ipList);
    }

    static JSONArray discover(JSONObject command) {
        // Throws JSONException when the answer has no discoveryScan array. That is the case for
        // wolMessage, which answers with an empty string, and for arpStats, whose result sits
        // under arpStats, so those tests parse the answer themselves.
        return new JSONObject(DeviceDiscovery.discover(command.toString(), "")).getJSONArray("discoveryScan");
    }

    static List<JSONObject> found(JSONArray results, String key, String value) {
        List<JSONObject> matching = new ArrayList<>();
        for (int i = 0; i < results.length(); i++) {
            // opt gives null for a missing key, and value.equals(null) is false, so entries that
            // lack the key or hold any other value are skipped.
            if (value.equals(results.getJSONObject(i).opt(key))) {
                matching.add(results.getJSONObject(i));
            }
        }
        return matching;
    }

    @Test
    void ssdpScan() {
        List<JSONObject> devices = found(discover(command("ssdpScan", "127.0.0.1")), "discovery", "UPnP");
        assertEquals(1, devices.size());
        JSONObject device = devices.get(0);
        assertEquals("LivingRoom", device.getJSONObject("root").getJSONObject("device").getString("friendlyName"));
        assertEquals("127.0.0.1", device.getString("ipAddress"));
        // The Service value is compared after trim, so surrounding whitespace such as a line end
        // is accepted.
        assertEquals("http://127.0.0.1:18090/description.xml", device.getString("Service").trim());
    }

    @Test
    void mdnsScan() {
        JSONArray results = discover(command("mdnsScan", "127.0.0.1"));
        // Two mDNS results are expected, one for each service type checked below; the entries of a
        // service's TXT record appear as text_ keys.
        assertEquals(2, found(results, "discovery", "mDNS").size());
        JSONObject http = found(results, "service", "_http._tcp.local").get(0);
        assertEquals("LivingRoom._http._tcp.local", http.getString("domainName"));
        assertEquals(8080, http.getInt("port"));
        assertEquals("/", http.getString("text_path"));
        assertEquals("2", http.getString("text_version"));
        assertEquals("127.0.0.1", http.getString("ipv4Address"));
        JSONObject printer = found(results, "service", "_printer._tcp.local").get(0);
        assertEquals(515, printer.getInt("port"));
        assertEquals("queue1", printer.getString("text_rp"));
    }

    @Test
    void qDnsScan() {
        // 10.1 is not a full IPv4 address; the scan is expected to skip it and still return both
        // names from dnsmasq's host records.
        JSONArray results = discover(command("qDNSScan", "127.0.0.2", "127.0.0.3", "10.1").put("dnsServer", "127.0.0.1"));
        assertEquals(2, results.length());      // the malformed address stores nothing
        assertEquals("lamp.lan", found(results, "ipAddress", "127.0.0.2").get(0).getString("domainName"));
        assertEquals("printer.lan", found(results, "ipAddress", "127.0.0.3").get(0).getString("domainName"));
    }

    @Test
    void netbiosScan() {
        JSONObject device = found(discover(command("netbiosScan", "127.0.0.1")), "discovery", "NetBIOS").get(0);
        assertEquals("LIVINGROOM", device.getString("netBiosWorkstation").trim());
        assertEquals("WORKGROUP", device.getString("netBiosDomain").trim());
        assertEquals("LIVINGROOM", device.getString("netBiosServer").trim());
        assertEquals("02:00:5e:10:20:30", device.getString("MACAddress"));
    }

    @Test
    void mobileScanFindsListeningPorts() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        try (ServerSocket adb = new ServerSocket(5555, 5, local); ServerSocket web = new ServerSocket(8080, 5, local)) {
            JSONObject device = found(discover(command("mobileScan", "127.0.0.1")), "discovery", "TCP").get(0);
            assertEquals("[5555,8080]", device.getJSONArray("ports").toString());
        }
    }

    @Test
    void bindingDrivenScans() {
        assertEquals(1, found(discover(command("ipcamScan", "127.0.0.1")), "name", "hello ipcam").size());
        assertEquals(1, found(discover(command("wsScan", "127.0.0.1")), "name", "hello web services").size());
        JSONObject iot = command("iotScan");
        // The vendor given is "Acme Inc. Lighting", yet the result is looked up by the vendor
        // "acme", so the scan is expected to report that shorter, lower-case vendor.
        iot.getJSONArray("ipList").put(new JSONObject().put("ipAddress", "127.0.0.1").put("vendor", "Acme Inc. Lighting"));
        JSONObject device = found(discover(iot), "vendor", "acme").get(0);
        assertEquals("hello acme light", device.getString("name"));
        assertEquals("127.0.0.1", device.getString("ipAddress"));
    }

    @Test
    void arpMessageAndStats() {
        JSONArray entries = discover(command("arpMessage", "0.0.0.0"));
        assertEquals("02:77:00:00:00:02", found(entries, "ipAddress", "10.77.0.2").get(0).getString("MACAddress"));
        assertEquals(2, entries.length());
        // The entries count, 2, matches the length of the arpMessage answer above, and gatewayMAC
        // is the MAC expected for the address passed as defaultGateway.
        JSONObject stats = new JSONObject(DeviceDiscovery.discover(
                command("arpStats", "0.0.0.0").put("defaultGateway", "10.77.0.254").toString(), "")).getJSONObject("arpStats");
        assertEquals("02:77:00:00:00:fe", stats.getString("gatewayMAC"));
        assertEquals(2, stats.getInt("entries"));
    }

    @Test
    void wolMessageSendsMagicPacket() throws Exception {
        // Port 9 is the usual Wake-on-LAN port; the two-second timeout makes receive throw instead
        // of hanging when a packet never arrives.
        try (DatagramSocket listener = new DatagramSocket(new InetSocketAddress("127.0.0.1", 9))) {
            listener.setSoTimeout(2000);
            // wolMessage answers with an empty string, not JSON; one packet is expected per
            // address, in list order, for the MACs whose last bytes are 02 and fe.
            assertEquals("", DeviceDiscovery.discover(command("wolMessage", "10.77.0.2", "10.77.0.254").toString(), ""));
            for (byte last : new byte[] {2, (byte) 0xfe}) {     // each address of the list
                DatagramPacket packet = new DatagramPacket(new byte[200], 200);
                listener.receive(packet);
                // A magic packet is 6 bytes of 0xff followed by the 6-byte MAC 16 times: 6 + 16 *
                // 6 = 102.
                assertEquals(102, packet.getLength());
                byte[] mac = {2, 0x77, 0, 0, 0, last};
                for (int i = 0; i < 102; i++) {
                    // The prefix is 6 bytes long, so from byte 6 on, byte i is mac[i % 6]: byte 6
                    // is mac[0] = 0x02, and byte 101 is mac[5], the last MAC byte.
                    assertEquals(i < 6 ? (byte) 0xff : mac[i % 6], packet.getData()[i], "byte " + i);
                }
            }
        }
    }

    @Test
    void allScanRunsEveryProtocol() {
        // dnsServer and the vendor-tagged entry give allScan what qDNSScan and iotScan need when
        // they run alone.
        JSONObject all = command("allScan").put("dnsServer", "127.0.0.1");
        all.getJSONArray("ipList").put(new JSONObject().put("ipAddress", "127.0.0.1").put("vendor", "acme"));
        JSONArray results = discover(all);
        for (String discovery : new String[] {"UPnP", "mDNS", "NetBIOS"}) {
            // This only checks that each of these protocols gave at least one result; exact counts
            // are checked by name below.
            assertFalse(found(results, "discovery", discovery).isEmpty(), discovery);
        }
        for (String name : new String[] {"hello ipcam", "hello web services", "hello acme light"}) {
            assertEquals(1, found(results, "name", name).size(), name);
        }
    }

    @Test
    void ipFilterKeepsOneAddress() throws Exception {
        try (ServerSocket adb = new ServerSocket(5555)) {
            JSONArray results = discover(command("mobileScan", "127.0.0.1", "127.0.0.2").put("ipFilter", "127.0.0.2"));
            assertEquals(1, results.length());
            assertEquals("127.0.0.2", results.getJSONObject(0).getString("ipAddress"));
        }
    }

    @Test
    void malformedCommandsAnswerWithoutThrowing() {
        // Text that is not JSON and a command without ipList are both expected to give "{}" rather
        // than an exception.
        assertEquals("{}", DeviceDiscovery.discover("not json", ""));
        assertEquals("{}", DeviceDiscovery.discover("{\"command\": \"ssdpScan\"}", ""));
    }
}
