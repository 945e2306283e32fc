/*
 * Performs one TCP request-and-response exchange with a host and returns what the peer sends back
 * as a single ReceivedPacket. queryTcp connects with an 800 ms limit and sends the request if it
 * is non-empty. It then reads until the peer closes, the read timeout expires or 4096 bytes
 * arrive. The read timeout comes from the "timeout" option, default 1000 ms. The responses list
 * belongs to the instance, so a second call on the same object appends to the first call's
 * results.
 */
package unnamed;

import static com.melrarix.eprServer.eprUtils.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public final class TcpQuery {

    private String host;           // hostname or IP address of target
    private int port;
    private int timeoutMs;
    private List<ReceivedPacket> responses;

    public TcpQuery(String host, int port, JSONObject json) {
        this.host = host;
        this.port = port;
        timeoutMs = json.optInt("timeout", 1000);
        json.optBoolean("keep_socket");
        responses = new ArrayList<>();
    }

    /**
     * Dumps traffic only at debug level 2 or above.
     */
    private void logPacket(String header, byte [] packet, int len) {
        if (debugFlag >= 2) {
            log(header + host + ":" + port);
            dumpBytes(packet, len);
        }
    }

    public final List<ReceivedPacket> queryTcp(byte [] tx, int bytesOut) {

       // Receive buffer of 4K
       int maxBytes = 4096;
       byte [] rx = new byte[maxBytes];

       Socket sock = new Socket();
       try {
           int bytesIn = 0;
           int totalBytes = 0;
           InetAddress ipAddress = InetAddress.getByName(host);
           sock.connect(new InetSocketAddress(ipAddress, port), 800);
           sock.setSoTimeout(timeoutMs);
           DataOutputStream out = new DataOutputStream(sock.getOutputStream());
           DataInputStream in = new DataInputStream(sock.getInputStream());

           // Send the structured query prior to receiving responses
           // Nothing is sent when the packet is empty
           if(bytesOut > 0) {
              logPacket("TX TCP message to ", tx, bytesOut);
              out.write(tx, 0, bytesOut);
           }

           // Receive messages until the peer closes or the timeout
           try {
               // read returns -1 at end of stream, which ends the loop; Math.max keeps that -1
               // from reducing totalBytes.
               while ((bytesIn >= 0) && (totalBytes < maxBytes)) {
                   bytesIn = in.read(rx, totalBytes, (maxBytes - totalBytes));
                   totalBytes += Math.max(bytesIn, 0);
               }
           }
           catch(SocketTimeoutException timeout) {};

           // A read timeout only ends reception; bytes already received are still kept and
           // returned.
           if (totalBytes > 0) {
               logPacket("RX TCP message from ", rx, totalBytes);
               responses.add(new ReceivedPacket(Arrays.copyOfRange(rx, 0, totalBytes), host));
           }
       }
       catch (SocketException e) {}
       catch (SocketTimeoutException e) {}
       catch (UnknownHostException e) {
           log("ip: " + host + ":" + port + " ==> " + e.toString());
       }
       catch (IOException e) {
           log("ip: " + host + ":" + port + " ==> " + e.toString());
       }
       finally {
           // Closed on every path, an I/O error included
           try {
               sock.close();
           } catch (IOException e) {}
       }

       // Connection refusals and timeouts are silent; after any failure the list is returned
       // without a new entry.
       return responses;
    }

}// End of class TcpQuery
