/*
 * Finds UPnP devices over SSDP and stores their descriptions in the cache it is given. run sends
 * one M-SEARCH through UdpQuery and passes each reply to addEntry. addEntry records each distinct
 * sender and LOCATION pair and fetches its description document at once. run then converts each
 * non-empty XML description to JSON, tags it with the sender, location and raw reply, and stores
 * it.
 */
package unnamed;

import com.melrarix.eprServer.eprUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

final public class SsdpScanner extends Thread {

    // SSDP search request sent to the multicast group

    private static String searchMessage = "M-SEARCH * HTTP/1.1\r\n" +
            "HOST: " + System.getProperty("weaver.ssdp.address", "239.255.255.250") + ":" + Integer.toString(1900) + "\r\n" +
            "MAN: \"ssdp:discover\"\r\n" +
            "MX: 2\r\n" +
            "ST: ssdp:all\r\n" +
            "\r\n";
    /**
     * The capacity is fixed, so replies beyond the 100th distinct entry are dropped.
     */
    private SsdpEntry[] entries = new SsdpEntry[100];
    private DiscoveryCache cache;
    /**
     * Counts the filled slots in entries; slots at or beyond it are null.
     */
    private int nCount = 0;
    /**
     * Passed to UdpQuery as its "timeout" option; the constructor always overwrites this default.
     */
    private int timeout = 1000;

    public SsdpScanner(DiscoveryCache cache, int timeout) {
        this.cache = cache;
        this.timeout = timeout;
    }

    /**
     * Returns the body with line breaks removed. It returns "" for a scheme other than HTTP(S) or
     * for any I/O failure, a malformed URL included, and run then skips the entry. Connecting and
     * reading each wait at most 500 ms.
     */
    private static String fetchUrl(String location) {
        String data = "";

        try {
            URL url = new URL(location);
            String protocol = url.getProtocol();
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                eprUtils.log("Unsupported location scheme: " + protocol);
                return data;
            }
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(500);
            conn.setReadTimeout(500);
            //create a buffered reader to read response
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = "";

            //append each line from the reader into the buffer
            while ((line = br.readLine()) != null) {
                data += line;
            }

            //close the reader to free resources
            br.close();
        } catch (IOException e) {
            eprUtils.log(e.toString());
        }

        return data;
    }

    private void addEntry(String sourceIp, String message) {
        // With no LOCATION header the whole reply serves as the location and as the dedup key;
        // otherwise the location is everything after the colon up to the next CRLF, untrimmed.
        String location = message;
        int start;

        // Extract the value of the LOCATION header
        if (!message.isEmpty())
            if ((start = message.toLowerCase().indexOf("location:")) >= 0)
                location = message.substring(start + "location:".length(), message.indexOf("\r\n", start));

        // Duplicates are checked before capacity, so a repeated reply never triggers a second
        // fetch.
        for (int i = 0; i < nCount; i++)
            if (entries[i].address.equals(sourceIp) &&
                    entries[i].location.equals(location))
                return;

        if (nCount < entries.length) {
            eprUtils.log("Adding: " + sourceIp + " --- " + location);
            // The description is fetched synchronously, so each new entry can add up to the
            // connect and read timeouts to the scan.
            entries[nCount++] = new SsdpEntry(message, sourceIp, location, fetchUrl(location));
        }
    }

    @Override
    public final void run() {

        byte[] sendBuffer = searchMessage.getBytes();
        JSONObject option = new JSONObject();
        option.put("timeout", timeout);
        option.put("retries", 3);

        // The destination is read from the same system property as the HOST header, so both name
        // the same group.
        UdpQuery udpQuery = new UdpQuery(System.getProperty("weaver.ssdp.address", "239.255.255.250"), 1900, option);
        List<ReceivedPacket> replies = udpQuery.queryUdp(sendBuffer, sendBuffer.length);

        for (ReceivedPacket packet : replies) {

            // Decoded with the platform default charset.
            String message = new String(packet.packet, 0, packet.packet.length);
            addEntry(packet.sourceAddress, message);
        }

        for (int i = 0; i < nCount; i++) {

            // Entries whose description could not be fetched are not stored.
            if (!entries[i].description.equals("")) {

                try {

                    JSONObject jsonObject = XML.toJSONObject(entries[i].description);
                    jsonObject.put("ipAddress", entries[i].address);
                    jsonObject.put("Service", entries[i].location);
                    jsonObject.put("lastUpdate", System.currentTimeMillis());
                    jsonObject.put("discovery", "UPnP");
                    jsonObject.put("discoveryStr", entries[i].rawResponse);
                    // The key "address;location" gives one host a separate entry for each location
                    // it advertises.
                    cache.putEntry(entries[i].address + ";" + entries[i].location, jsonObject);

                } catch (JSONException e) {
                    eprUtils.log(e.toString());
                }
            }
        }
    }

    /**
     * Holds one distinct reply with its raw text, sender, extracted location and fetched
     * description.
     */
    final class SsdpEntry {
        String rawResponse;
        String location;
        String address;
        String description;

        public SsdpEntry(String rawResponse, String sourceAddress,
                         String location, String description) {
            this.rawResponse = rawResponse;
            this.address = sourceAddress;
            this.location = location;
            this.description = description;
        }
    }

}
