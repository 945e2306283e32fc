package unnamed;

import static com.melrarix.eprServer.eprUtils.*;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public final class UdpQuery {

    private String host;           // hostname or IP address of target
    private int port;
    private int timeoutMs;         // Total timeout for send/receive cycle
    private int retries;           // Number of request retries performed during timeout
    /**
     * When true, the receiving socket binds the target's port number locally instead of an
     * ephemeral port.
     */
    private boolean portBinding;
    private boolean broadcast;
    private boolean multicast;
    private boolean joinGroup;
    private List<ReceivedPacket> responses;

    public UdpQuery(String host, int port, JSONObject json) {
        this.host = host;
        this.port = port;
        timeoutMs = json.optInt("timeout", 1000);
        retries = json.optInt("retries", 1);
        portBinding = json.optBoolean("port_binding");
        broadcast = this.host.equals("255.255.255.255");
        joinGroup = json.optBoolean("join_mcast_group");
        multicast = false;
        responses = new ArrayList<>();
    }

    private static void logPacket(String hdr, DatagramPacket pkt) {
        if (debugFlag >= 2) {
            log(hdr + pkt.getAddress().getHostAddress() + ":"
                    + pkt.getPort());
            dumpBytes(pkt.getData(), pkt.getLength());
        }
    }

    /**
     * With port binding, tries up to 10 times 100 ms apart, about one second in all, in case the
     * port is briefly busy. Returns null after logging if no socket could be opened.
     */
    private DatagramSocket openSocket() {
        DatagramSocket rxsock = null;
        if (portBinding) {
           int failsafe = 10;
           while (failsafe-- > 0)  {
               try {
                  rxsock = new DatagramSocket(port);
                  break;
               }
               catch(SocketException e) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        // Retry because no harm ensues even if
                        // thread wakes early after sleep is called
                    }
                }
           }
        }
        else {
            try {
                rxsock = new DatagramSocket();
            } catch (SocketException e) {
                ;
            }
        }
        if (rxsock == null) {
            log("Failed to bind socket to port: " + port);
        }
        return rxsock;
    }

    /**
     * Drives sending and waiting on one socket and appends each reply to responses; a timeout of 0
     * means send once without listening.
     */
    private void sendAndReceive(DatagramSocket sock, DatagramPacket tx, DatagramPacket rx)
    throws IOException {
        long startTime, endTime, lastRequestTime;
        startTime = System.currentTimeMillis();
        int max_rx_wait = 100;
        int timeout_increment = max_rx_wait;
        int soTimeout = max_rx_wait;
        int timeRemaining = timeoutMs;
        lastRequestTime = 0;
        endTime = startTime;
        long startRX = startTime;

        if (timeoutMs == 0) {
          // No reply expected
            logPacket("TX UDP message (No response expected): ", tx);
            sock.send(tx);
            return;
        }

        // The loop runs while at least min(100, timeoutMs) ms remain, which also keeps the value
        // given to setSoTimeout positive, since 0 would mean waiting forever.
        while ((timeRemaining >= Math.min(timeout_increment, timeoutMs))) {

            // Resend the request while retries remain
            if ((retries > 0) && ((endTime - lastRequestTime ) > max_rx_wait)) {
                logPacket("TX UDP message to ", tx);
                lastRequestTime = System.currentTimeMillis();
                sock.send(tx);
                retries--;
            }

            try {
                startRX = System.currentTimeMillis();
                // While retries remain, the wait is capped at soTimeout, which grows by 100 ms
                // after each timeout; once they are used up, the socket waits for the whole
                // remaining time. Example: timeout 1000 with retries 1 gives one send, then a
                // single wait of about 1000 ms.
                sock.setSoTimeout((retries >  0) ? Math.min(soTimeout, timeRemaining) : timeRemaining);
                sock.receive(rx);

                endTime = System.currentTimeMillis();
                logPacket("RX UDP message from ", rx);
                // The data is copied because the buffer behind rx is reused for the next receive.
                responses.add(new ReceivedPacket(
                    Arrays.copyOfRange(rx.getData(), 0, rx.getLength()),rx.getAddress().getHostAddress()));
                timeRemaining -= (endTime - startRX);
                // Only broadcast and multicast queries wait for further replies
                if (!broadcast && !multicast) {
                    break;
                }
            }
            catch(SocketTimeoutException timeout) {
                endTime = System.currentTimeMillis();
                timeRemaining -= (endTime - startRX);
                soTimeout += timeout_increment;
            }
        }
    }

    /**
     * Returns the list even after an exception, so replies collected before a failure are kept; an
     * unknown host is logged as an IO exception.
     */
    public final List<ReceivedPacket> queryUdp(byte [] tx, int bytesOut) {

        byte [] rx = new byte[4096];

        try {
            InetAddress ipAddress = InetAddress.getByName(this.host);
            DatagramPacket pktOut = new DatagramPacket(tx, bytesOut, ipAddress, this.port);
            DatagramPacket pktIn =  new DatagramPacket(rx, rx.length);
            // Set before sending so that sendAndReceive keeps listening after the first multicast
            // reply.
            multicast = ipAddress.isMulticastAddress();
            if (joinGroup && multicast) {
                MulticastSocket sock = new MulticastSocket(port);
                try {
                    sock.joinGroup(ipAddress);
                    sendAndReceive(sock, pktOut, pktIn);
                    sock.leaveGroup(ipAddress);
                } finally {
                    sock.close();       // also leaves the group when a send or receive failed
                }
                return responses;
            }
            else {
                DatagramSocket rxsock = openSocket();
                if (rxsock != null) {
                    if (broadcast) {
                        rxsock.setBroadcast(true);
                    }
                    
                    try {
                        sendAndReceive(rxsock, pktOut, pktIn);
                    } finally {
                        rxsock.close();
                    }
                    return responses;
                }
            }
        }
        catch (SocketException e) {
            log("Port: " + this.port + e.toString());
        }
        catch (IOException e) {
            log("IO Exception");
        }
        return responses;
    }
}// End of class UdpQuery
