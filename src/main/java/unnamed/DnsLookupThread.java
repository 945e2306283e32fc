/*
 * Resolves a name for one IPv4 address by sending a reverse-lookup PTR query and caching what
 * comes back. run sends the query to the given DNS server on port 53. It then falls back in turn
 * to LLMNR multicast, mDNS multicast, and finally a NetBIOS name query on port 137 of the address
 * itself. Each fallback runs only while no packet in the current reply list reports success. Every
 * successful reply from the last attempt made is turned into JSON and stored in the shared cache.
 */
package unnamed;

import static com.melrarix.eprServer.eprUtils.*;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class DnsLookupThread extends Thread {

    private DiscoveryCache cache;
    private String ipAddress;
    private String dnsServer;

    public DnsLookupThread(String ipAddress, String dnsServer, DiscoveryCache cache){
        this.cache = cache;
        this.ipAddress = ipAddress;
        this.dnsServer = dnsServer;
    }

    /**
     * Returns true at the first packet that parses with a zero response code; an empty list gives
     * false, which triggers the next fallback.
     */
    private static boolean anySuccess(List<ReceivedPacket> udp) {
        if (udp.size() > 0) {
            for(ReceivedPacket r : udp) {
                DnsMessage response = new DnsMessage(r.packet);
                if (response.isSuccess()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final void run() {
 
        byte[] buff = new byte[1024];

        // Pack the IP address bytes into reverse-dotted string and append keyword
        String[] b = ipAddress.split("\\.");
        String ptrKey = "in-addr.arpa";

        log("DNS lookup query for " + ipAddress);
        
        // Input without exactly four dotted parts, such as "10.1.2", is rejected before any packet
        // is sent, so nothing is cached.
        if (b.length != 4) {
            log("queryDNS: bad ipAddr " + ipAddress);
            return;
        }

        DnsMessage request = new DnsMessage(b[3] + "." + b[2] + "."
                                          + b[1] + "." + b[0] + "."
                                          + ptrKey);
        int bytesOut = request.write(buff);

        // An empty options object, so every UdpQuery below uses its defaults of a 1000 ms timeout
        // and one send.
        JSONObject json = new JSONObject();

        UdpQuery query = new UdpQuery(dnsServer, 53, json);
        List<ReceivedPacket> udp = query.queryUdp(buff, bytesOut);

        // Attempt generic LLMNR query
        if(!anySuccess(udp))  {
            // The multicast addresses can be overridden by system properties; the same request
            // bytes in buff are sent again.
            query = new UdpQuery(System.getProperty("weaver.llmnr.address", "224.0.0.252"), 5355, json);
            udp = query.queryUdp(buff, bytesOut);
        }

        // Attempt mDNS
        if (!anySuccess(udp)) {
            query = new UdpQuery(System.getProperty("weaver.mdns.address", "224.0.0.251"),  5353, json);
            udp = query.queryUdp(buff, bytesOut);
        }

        // Attempt unicast windows
        if (!anySuccess(udp)) {
            // The NetBIOS query replaces the PTR request, so the shared buffer is rewritten and
            // bytesOut updated before sending.
            request = new DnsMessage("*");
            bytesOut = request.write(buff);
            query = new UdpQuery(ipAddress, 137, json);
            udp = query.queryUdp(buff, bytesOut);
        }

        // Now process results received from UDP port probes
        Iterator<ReceivedPacket> reply = udp.iterator();
        while(reply.hasNext()) {
            DnsMessage response = new DnsMessage(reply.next().packet);
            if (response.isSuccess()) {
                // Create a device report from the UDP reply
                JSONObject aDevice = response.toJson(ipAddress);
                if (aDevice != null) {
                    aDevice.put("lastUpdate", System.currentTimeMillis());
                    aDevice.put("discovery", "dnsLookup");
                    // Every successful reply uses the same key, ipAddress;dnsLookup.
                    cache.putEntry(ipAddress + ";" + "dnsLookup", aDevice);
                }
            }
        }
    }

}
