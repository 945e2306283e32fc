package unnamed;

import static com.melrarix.eprServer.eprUtils.*;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Discovery results under keys "ip;service". Scanner threads write at once, so every access is
 * synchronized.
 */
public final class DiscoveryCache {

    private final Map<String, JSONObject> entries = new LinkedHashMap<>();

    public synchronized void putEntry(String key, JSONObject entry) {
        entries.put(key, entry);
    }

    public synchronized boolean hasService(String ip, String serviceName) {
        return entries.containsKey(ip + ";" + serviceName);
    }

    /**
     * The entries of one address, or every entry for "0.0.0.0" (any address).
     */
    public synchronized JSONArray getResults(String ip) {
        JSONArray results = new JSONArray();
        for (Map.Entry<String, JSONObject> entry : entries.entrySet()) {
            if (ip.equals("0.0.0.0") || entry.getKey().startsWith(ip + ";")) {
                results.put(entry.getValue());
            }
        }
        return results;
    }

    /**
     * Sends the magic packet (6 bytes 0xFF, then the MAC 16 times) for the MAC that the ARP table
     * holds for ip.
     */
    public static void sendWakeOnLan(String ip) {
        String mac = ArpScanner.readTable().get(ip);
        if (mac == null) {
            log("Wake-on-LAN: no ARP entry for " + ip);
            return;
        }
        String[] macBytes = mac.split(":");
        byte[] packet = new byte[6 + 16 * 6];
        for (int i = 0; i < 6; i++) {
            packet[i] = (byte) 0xff;
        }
        for (int i = 6; i < packet.length; i++) {
            packet[i] = (byte) Integer.parseInt(macBytes[i % 6], 16);
        }
        JSONObject noReply = new JSONObject();
        noReply.put("timeout", 0);
        UdpQuery query = new UdpQuery(System.getProperty("weaver.wol.address", "255.255.255.255"), 9, noReply);
        query.queryUdp(packet, packet.length);
    }
}
