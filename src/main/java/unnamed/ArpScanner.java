package unnamed;

import static com.melrarix.eprServer.eprUtils.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers arpMessage and arpStats from the system ARP table.
 */
public final class ArpScanner {

    private static final int ATF_COM = 0x02;    // the entry is complete

    /**
     * The complete entries of /proc/net/arp, ip to MAC.
     */
    static Map<String, String> readTable() {
        Map<String, String> table = new LinkedHashMap<>();
        try {
            List<String> lines = Files.readAllLines(Paths.get("/proc/net/arp"));
            // The first line holds the column names
            for (String line : lines.subList(1, lines.size())) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length >= 4 && (Integer.decode(fields[2]) & ATF_COM) != 0) {
                    table.put(fields[0], fields[3]);
                }
            }
        } catch (IOException e) {
            log("ARP table: " + e.toString());
        }
        return table;
    }

    public String scan(String defaultGateway, boolean statistics) {
        Map<String, String> table = readTable();
        JSONArray devices = new JSONArray();
        long now = System.currentTimeMillis();
        for (Map.Entry<String, String> entry : table.entrySet()) {
            JSONObject device = new JSONObject();
            device.put("ipAddress", entry.getKey());
            device.put("MACAddress", entry.getValue());
            device.put("lastUpdate", now);
            device.put("discovery", "ARP");
            devices.put(device);
        }
        JSONObject result = new JSONObject();
        result.put("discoveryScan", devices);
        if (statistics) {
            JSONObject stats = new JSONObject();
            stats.put("defaultGateway", defaultGateway);
            stats.put("gatewayMAC", table.getOrDefault(defaultGateway, ""));
            stats.put("entries", table.size());
            result.put("arpStats", stats);
        }
        return result.toString();
    }
}
