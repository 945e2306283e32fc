/*
 * Runs network discovery scans for a JSON command and returns what is found as JSON. discover
 * parses the command and walks ipList address by address, inferring each address's transport. For
 * each address it either passes the address to DiscoveryCache.sendWakeOnLan, hands off to an
 * ArpScanner, or starts one scanner thread per selected ScanProtocol. It then joins those threads
 * and copies that address's entries from the shared deviceCache into the reply. Each ScanProtocol
 * constant carries a mutable lastScanTime that throttles repeat scans across all calls.
 */
package unnamed;

import com.melrarix.eprServer.eprUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members used here are static, so deviceCache is one instance shared by every discover call
 * and by every scanner thread those calls start.
 */
public final class DeviceDiscovery {

    /* JSON command interface
     *
     * Protocols:
     *
     * - Scan:
     * { "command": "mdnsScan", "ipList": [ { "ipAddress": "203.0.113.1", "vendor": "Acme Inc. Bla Bla Bla" },  {}, {} ] }
     * { "command": "ssdpScan", "ipList": [ {}, {} ] }
     * { "command": "iotScan", "ipList": [ {}, {} ] }
     * { "command": "ipcamScan", "ipList": [ {}, {} ] }
     * { "command": "netbiosScan",  "ipList": [ {}, {} ] }
     * { "command": "qDNSScan",  "ipList": [ {}, {} ] , "dnsServer": "192.168.0.1"}
     * { "command": "wsScan",  "ipList": [ {}, {} ] }
     * { "command": "bleScan",  "ipList": [ {}, {} ] }
     * { "command": "arpStats", "ipList": [ {} ], "defaultGateway": "192.168.0.1" }
     *
     * JSON response:
     *  { "discoveryScan": [ { "ipAddress": "203.0.113.4", "Service": "mdns.udp.local/
     *  _workstation._tcp.local/.config.apple.com.motu", "lastUpdate": 28987283122 }, {} ] }
     *
     *
     * - WOL
     * { "command": "wolMessage", "ipList": [ { "ipAddress": "203.0.113.4" },  {}, {} ] }
     *
     *
     */

    static DiscoveryCache deviceCache = new DiscoveryCache();

    /**
     * True only for the exact command "arpStats"; discover checks it twice, once to choose the ARP
     * branch and once to tell the scanner to report statistics.
     */
    private static boolean isArpStatistics(String cmd) {
        return cmd.equals(ScanProtocol.arpStatistics.commandName);
    }

    /**
     * A protocol is selected when the command names it or is "allScan"; "allScan" selects every
     * constant, but those with an empty serviceType are then never scanned.
     */
    private static boolean isSelectedProtocol(String cmd, ScanProtocol protocol) {
        return (cmd.equals(ScanProtocol.allProtocols.commandName) || cmd.equals(protocol.commandName));
    }
    /**
     * Returns the JSON reply, "" after a WOL command, or the ArpScanner result for an ARP command;
     * authToken is passed unchanged to every DiscoveryThread it starts.
     */
    public static String discover(String scanCommand, String authToken)
    {

        JSONObject jsonResults = new JSONObject();
        JSONArray resultsArray = new JSONArray();
        try {

            // Optional fields fall back to "" through optString, but ipList is required: if it is
            // missing or not an array, JSONException is raised.
            JSONObject jsonScanCommand = new JSONObject(scanCommand);
            String command = jsonScanCommand.optString("command");
            String dnsServer = jsonScanCommand.optString("dnsServer");
            String defaultGateway =jsonScanCommand.optString("defaultGateway");
            String ipFilter = jsonScanCommand.optString("ipFilter");
            JSONArray ipList =  jsonScanCommand.getJSONArray("ipList");

            // With an empty ipList the loop never runs, so every command, WOL and ARP included,
            // returns {"discoveryScan":[]}.
            int len = ipList.length();
            eprUtils.log("Server: " + jsonScanCommand.toString(2));
            eprUtils.log("ipList len: " + len);

            for (int i = 0; i < len; i++) {

                // Get the IP and the Vendor
                JSONObject ipObject = ipList.getJSONObject(i);
                String ipAddress = ipObject.getString("ipAddress");
                String transport = null;

                // An explicit transport wins; otherwise a MAC-shaped address of 17 characters with
                // colons at every third position, such as "AA:BB:CC:DD:EE:FF", gets "_ble" and
                // anything else gets "_ip".
                if (ipObject.has("transport"))
                    transport = ipObject.optString("transport");
                else {
                    if (ipAddress.matches("..:..:..:..:..:..")) {
                        transport = "_ble";
                    } else
                        transport = "_ip";
                }

                // Only the first word of the vendor is kept, lowercased: "Acme Inc. Bla Bla Bla"
                // becomes "acme". A missing vendor stays "", and a leading space (index 0) leaves
                // the string uncut.
                String vendor = ipObject.optString("vendor"); // ("Acme Inc. Bla Bla Bla" )
                int blankIndex;
                blankIndex = vendor.indexOf(' ');
                if (blankIndex > 0)
                    vendor = vendor.substring(0, blankIndex);
                vendor = vendor.toLowerCase();

                // There is one slot per scanner kind, reset for every address; each ScanProtocol
                // constant is visited once per address, so each slot holds at most one started
                // thread.
                SsdpScanner ssdpScanner = null;
                MdnsDiscoveryThread mdnsDiscovery = null;
                DnsLookupThread dnsDiscoveryThread = null;
                NetBiosScanner netbiosDiscoveryThread = null;
                TcpServiceScanner mobileDiscoveryThread = null;
                DiscoveryThread iotDiscoveryThread = null;
                DiscoveryThread ipcamDiscoveryThread = null;
                DiscoveryThread peerToPeerDiscoveryThread = null;
                DiscoveryThread wwsdDiscoveryThread = null;

                if (command.equals(ScanProtocol.wolProtocol.commandName)) {
                    eprUtils.log("**** " + ScanProtocol.wolProtocol.toString());
                    // WOL's transport is "_udp", so an inferred "_ip" address matches it and a
                    // "_ble" one is skipped.
                    if (ScanProtocol.wolProtocol.matchesTransport(transport)) {
                        DiscoveryCache.sendWakeOnLan(ipAddress);
                    }
                    // Each address of the list is woken; the answer is "" once the last is sent.
                    if (i < len - 1)
                        continue;
                    return "";

                } else if (command.equals(ScanProtocol.arpProtocol.commandName) ||
                        isArpStatistics(command)) {

                    eprUtils.log("++++ " + ScanProtocol.arpProtocol.toString());
                    ArpScanner arpScanner = new ArpScanner();
                    // This returns while handling the first entry, so any further ipList entries
                    // are neither scanned nor reported.
                    return arpScanner.scan(defaultGateway, isArpStatistics(command));
                }

                for (ScanProtocol protocol : ScanProtocol.protocols()) {

                    if (isSelectedProtocol(command, protocol) && protocol.matchesTransport(transport)) {

                        // Decide whether this protocol has to be (re)scanned for this address
                        boolean isAnyAddress = ipAddress.equals("0.0.0.0");
                        long currentTime = System.currentTimeMillis();
                        // lastScanTime belongs to the protocol and is shared by all addresses and
                        // calls, so it gates scans overall; the first check always passes because
                        // lastScanTime starts at 0.
                        boolean scanExpired = currentTime - protocol.lastScanTime > 60 * 1000;
                        boolean doScanProtocol = false;

                        if (protocol.serviceType.equals(""))
                            doScanProtocol = false;
                        else if (isAnyAddress)
                            doScanProtocol = scanExpired;
                        else if (!deviceCache.hasService(ipAddress, protocol.serviceName()))
                            doScanProtocol = protocol.repeatable ? scanExpired : true;

                        // Only time-gated scans stamp the clock, so non-repeatable per-address
                        // scans never delay one another. Suppose mDNS is scanned for one address
                        // at t: a second uncached address at t+30 s is skipped, and one at t+61 s
                        // is scanned.
                        if (doScanProtocol && (isAnyAddress || protocol.repeatable))
                            protocol.lastScanTime = currentTime;

                        if (doScanProtocol) {

                            eprUtils.log("**** " + protocol.toString());

                            // Each case starts its thread and moves on, so all selected protocols
                            // for this address run in parallel until the joins below.
                            switch (protocol) {

                                case ssdpProtocol:
                                    ssdpScanner = new SsdpScanner(deviceCache, 1000);
                                    ssdpScanner.start();
                                    break;

                                case mdnsProtocol:
                                    // mDNS browses a fixed service name and, like SSDP, is given
                                    // no target address.
                                    mdnsDiscovery = new MdnsDiscoveryThread(deviceCache, "_services._dns-sd._udp.local");
                                    mdnsDiscovery.start();
                                    break;

                                case qDNSProtocol:
                                    // dnsServer comes straight from the command and is "" when the
                                    // field is absent.
                                    dnsDiscoveryThread = new DnsLookupThread(ipAddress, dnsServer, deviceCache);
                                    dnsDiscoveryThread.start();
                                    break;

                                case ipcamProtocol:
                                    ipcamDiscoveryThread = new DiscoveryThread(ipAddress, protocol.serviceName(),
                                            deviceCache, authToken);
                                    ipcamDiscoveryThread.start();
                                    break;

                                case wsProtocols:
                                    wwsdDiscoveryThread = new DiscoveryThread(ipAddress, protocol.serviceName(),
                                            deviceCache, authToken);
                                    wwsdDiscoveryThread.start();
                                    break;

                                case netbiosProtocol:
                                    netbiosDiscoveryThread = new NetBiosScanner(ipAddress, deviceCache);
                                    netbiosDiscoveryThread.start();
                                    break;

                                case mobileProtocol:
                                    // This scanner receives the whole ipList, not just the current
                                    // address.
                                    mobileDiscoveryThread = new TcpServiceScanner(ipList, deviceCache);
                                    mobileDiscoveryThread.start();
                                    break;

                                case iotProtocols:
                                    // The lowercased vendor word goes where the other
                                    // DiscoveryThread cases pass protocol.serviceName().
                                    iotDiscoveryThread = new DiscoveryThread(ipAddress, vendor,
                                            deviceCache, authToken);
                                    iotDiscoveryThread.start();
                                    break;

                                case bleProtocols:
                                    peerToPeerDiscoveryThread = new DiscoveryThread(ipAddress, protocol.serviceName(),
                                            deviceCache, authToken);
                                    peerToPeerDiscoveryThread.start();
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                }

                // Every started thread is joined before the cache is read for this address. The
                // join order does not matter, since all the threads are already running.
                try {

                    if (ssdpScanner != null)
                        ssdpScanner.join();
                    if (mdnsDiscovery != null)
                        mdnsDiscovery.join();
                    if (dnsDiscoveryThread != null)
                        dnsDiscoveryThread.join();
                    if (ipcamDiscoveryThread != null)
                        ipcamDiscoveryThread.join();
                    if (wwsdDiscoveryThread != null)
                        wwsdDiscoveryThread.join();
                    if (netbiosDiscoveryThread != null)
                        netbiosDiscoveryThread.join();
                    if (mobileDiscoveryThread != null)
                        mobileDiscoveryThread.join();
                    if (iotDiscoveryThread != null)
                        iotDiscoveryThread.join();
                    if (peerToPeerDiscoveryThread != null)
                        peerToPeerDiscoveryThread.join();

                } catch (InterruptedException e) {
                    // After an interruption the remaining joins are skipped, so the results read
                    // below may be partial.
                    eprUtils.log("Thread interrupted!");
                }

                // ipFilter only limits what is reported; the scans above still run for every
                // address.
                if (ipFilter.equals("") || ipFilter.equals(ipAddress)) {

                    JSONArray jsonResultsArray = deviceCache.getResults(ipAddress);    // Current discovery results for this address

                    eprUtils.log("Adding to array: " + ipAddress + " " +
                            jsonResultsArray.length() + " items.");

                    for (int j = 0; j < jsonResultsArray.length(); j++) {

                        JSONObject entry = jsonResultsArray.getJSONObject(j);
                        resultsArray.put(entry);
                    }
                }
            }

            jsonResults.put("discoveryScan", resultsArray);

        } catch (JSONException ex) {
            // A JSON error goes to eprUtils.abort and any other exception is only logged. If
            // control reaches the return, the reply holds whatever was built, which is {} when the
            // failure came before the put.
            eprUtils.abort(ex.toString());
        } catch (Exception ex) {
            eprUtils.log(ex.toString());
        }

        return jsonResults.toString();
    }

    /**
     * Each constant holds a numeric id, the command name matched against "command", the service
     * type, the transport it applies to, and whether its scans are time-gated.
     */
    public enum ScanProtocol {
        ssdpProtocol(1, "ssdpScan", "_ssdp", "_udp", true),
        mdnsProtocol(2, "mdnsScan", "_mdns", "_udp", true),
        ipcamProtocol(3, "ipcamScan", "_ipcam", "_udp", true),
        netbiosProtocol(4, "netbiosScan", "_netbios", "_udp", false),
        mobileProtocol(5, "mobileScan", "_tcpServices", "_tcp", false),
        qDNSProtocol(6, "qDNSScan", "_qdns", "_udp", false),
        iotProtocols(7, "iotScan", "_iot", "_udp", false),
        bleProtocols(8, "bleScan", "_blegen", "_ble", false),
        wsProtocols(9, "wsScan", "_webServices", "_udp", true),
        /**
         * wol, arp and arpStats, like allScan, have an empty service type, so the protocol loop in
         * discover never starts a scanner for them.
         */
        wolProtocol(10, "wolMessage", "", "_udp", false),
        arpProtocol(11, "arpMessage", "", "_udp", false),
        arpStatistics(12, "arpStats", "", "_udp", false),
        allProtocols(13, "allScan", "", "", true);

        String serviceType;
        String commandName;
        /**
         * A mutable field on an enum constant is process-wide, so every discover call reads and
         * updates the same value.
         */
        long lastScanTime = 0;
        boolean repeatable;
        private String transport;

        /**
         * The numeric id argument is not stored.
         */
        ScanProtocol(int i, String commandName, String service, String transport, boolean repeatable) {
            this.commandName = commandName;
            this.serviceType = service;
            this.transport = transport;
            this.repeatable = repeatable;
        }

        public static ScanProtocol[] protocols() {
            return ScanProtocol.values();
        }

        /**
         * Matches an identical transport, or "_ip" against any "_tcp" or "_udp" protocol. For
         * example, "_ble" matches only bleScan, while allScan's "" transport matches only an
         * explicit "" transport.
         */
        public final boolean matchesTransport(String transport) {
            return transport.equals(this.transport) ||
                    (transport.equals("_ip") &&
                            (this.transport.equals("_tcp") ||
                              this.transport.equals("_udp")));
        }

        /**
         * Built as type.transport.local, for example "_mdns._udp.local" or "_blegen._ble.local";
         * used in the hasService check and as the DiscoveryThread target.
         */
        public final String serviceName() {
            return serviceType + "." + transport + ".local";
        }
    }
}
