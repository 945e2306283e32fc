package unnamed;

import java.util.List;

import org.json.JSONObject;

/**
 * Asks the mDNS group for the service types on the network, then for the instances of each type.
 */
public final class MdnsDiscoveryThread extends Thread {

    private DiscoveryCache cache;
    private String serviceName;

    public MdnsDiscoveryThread(DiscoveryCache cache, String serviceName) {
        this.cache = cache;
        this.serviceName = serviceName;
    }

    private static List<ReceivedPacket> query(String name) {
        byte[] buff = new byte[1024];
        int bytesOut = new DnsMessage(name).write(buff);
        UdpQuery query = new UdpQuery(System.getProperty("weaver.mdns.address", "224.0.0.251"), 5353, new JSONObject());
        return query.queryUdp(buff, bytesOut);
    }

    @Override
    public final void run() {
        for (ReceivedPacket directory : query(serviceName)) {
            for (String serviceType : new DnsMessage(directory.packet).getServiceNames()) {
                for (ReceivedPacket reply : query(serviceType)) {
                    JSONObject aDevice = new DnsMessage(reply.packet).toJson(reply.sourceAddress);
                    if (aDevice != null) {
                        aDevice.put("lastUpdate", System.currentTimeMillis());
                        aDevice.put("discovery", "mDNS");
                        cache.putEntry(reply.sourceAddress + ";" + serviceType, aDevice);
                    }
                }
            }
        }
    }
}
