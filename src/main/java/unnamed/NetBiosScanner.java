package unnamed;

import java.util.List;

import org.json.JSONObject;

/**
 * Sends a NetBIOS node-status query to one address.
 */
public final class NetBiosScanner extends Thread {

    private DiscoveryCache cache;
    private String ipAddress;

    public NetBiosScanner(String ip, DiscoveryCache cache) {
        ipAddress = ip;
        this.cache = cache;
    }

    @Override
    public final void run() {
        byte[] buff = new byte[1024];
        int bytesOut = new DnsMessage("*").write(buff);
        UdpQuery query = new UdpQuery(ipAddress, 137, new JSONObject());
        List<ReceivedPacket> replies = query.queryUdp(buff, bytesOut);
        for (ReceivedPacket reply : replies) {
            DnsMessage response = new DnsMessage(reply.packet);
            JSONObject aDevice = response.isSuccess() ? response.toJson(ipAddress) : null;
            if (aDevice != null) {
                aDevice.put("lastUpdate", System.currentTimeMillis());
                aDevice.put("discovery", "NetBIOS");
                cache.putEntry(ipAddress + ";" + DeviceDiscovery.ScanProtocol.netbiosProtocol.serviceName(), aDevice);
            }
        }
    }
}
