package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds the well-known TCP services that each address of the list accepts connections on.
 */
public final class TcpServiceScanner extends Thread {

    private static final int[] PORTS = {
        21,     // FTP
        22,     // SSH
        23,     // Telnet
        80,     // HTTP
        443,    // HTTPS
        445,    // SMB
        554,    // RTSP
        5555,   // Android debug bridge
        8080,   // HTTP alternate
        62078   // iOS device sync
    };
    private static final int CONNECT_TIMEOUT = 200;

    private JSONArray ipList;
    private DiscoveryCache cache;

    public TcpServiceScanner(JSONArray ipList, DiscoveryCache cache) {
        this.ipList = ipList;
        this.cache = cache;
    }

    @Override
    public final void run() {
        String serviceName = DeviceDiscovery.ScanProtocol.mobileProtocol.serviceName();
        for (int i = 0; i < ipList.length(); i++) {
            String ip = ipList.getJSONObject(i).optString("ipAddress");
            JSONArray openPorts = new JSONArray();
            for (int port : PORTS) {
                try (Socket sock = new Socket()) {
                    sock.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
                    openPorts.put(port);
                } catch (IOException e) {
                    // closed or filtered
                }
            }
            if (openPorts.length() > 0) {
                JSONObject aDevice = new JSONObject();
                aDevice.put("ipAddress", ip);
                aDevice.put("Service", serviceName);
                aDevice.put("ports", openPorts);
                aDevice.put("lastUpdate", System.currentTimeMillis());
                aDevice.put("discovery", "TCP");
                cache.putEntry(ip + ";" + serviceName, aDevice);
            }
        }
    }
}
