package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

final class DiscoveryThread extends Thread {

    private DiscoveryCache cache;
    private String serviceType;
    private String host;
    private String authToken;

    public DiscoveryThread(String host, String type, DiscoveryCache cache, String token){
        this.cache = cache;
        this.host = host;
        serviceType = type;
        authToken = token;
    }


    @Override
    public final void run() {

        DeviceSession connectedSession;

        if (serviceType.startsWith("_")) {
            // For mDNS discovery, init with the 2nd token
            String [] a = serviceType.split("\\.");
            connectedSession = new DeviceSession(serviceType, a[0].substring(1));
        }
        else {
           // For discovery using methods other than mDNS,
           // the 2nd token is not relevant
           connectedSession = new DeviceSession(serviceType, "discovery");
        }

        if (connectedSession.connectWithKey(this.host, "", authToken)) {
            // Search the service fabric of the remote device for the services
            // requested by the RPC message.
            Object discoveredServices = connectedSession.getServiceList(host);

            if (discoveredServices != null) {
                if (!(discoveredServices instanceof JSONArray)) {
                    // A convenience for handling either JSONObjects and JSONArrays
                    // in code further below, without having to duplicate code
                    JSONArray aWrapperArray = new JSONArray();
                    aWrapperArray.put((JSONObject) discoveredServices);
                    discoveredServices = aWrapperArray;
                }
                JSONArray devices = (JSONArray) discoveredServices;
                for ( int z = 0 ; z < devices.length() ; z++ ) {
                    //Extract a single device from the returned JSON
                    JSONObject aDevice = devices.getJSONObject(z);
                    // Place the discovered device attributes into the server cache, keying
                    // with the device IP address and the service name.
                    cache.putEntry(aDevice.get("ipAddress") + ";" + serviceType, aDevice);
               }
            }
            connectedSession.disconnect();
        }
    }
}
