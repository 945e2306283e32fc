// Stand-ins for devices that answer discovery, since none can be had here. On 127.0.0.1:
// SSDP (UDP 1900, with its UPnP description served over HTTP on 18090), mDNS (UDP 5353) and NetBIOS
// (UDP 137). Each answers from what it is sent and the device name it was started with.
// Run: java -cp "target/lib/*" stubs/DiscoveryServer.java NAME   (ports under 1024 need root)
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BiFunction;

/**
 * Answers SSDP, mDNS and NetBIOS discovery datagrams on loopback, each on its own thread, and
 * serves the UPnP description over HTTP. main sets the shared name and local address before any
 * serve call, because every handler reads them. Each reply is built only from the request's bytes
 * and that name.
 */
public class DiscoveryServer {
    static final int SSDP_PORT = 1900, DESCRIPTION_PORT = 18090, MDNS_PORT = 5353, NETBIOS_PORT = 137;
    static final short PTR = 12, TXT = 16, SRV = 33, A = 1, NBSTAT = 0x21;
    static final byte[] MAC = {0x02, 0x00, 0x5e, 0x10, 0x20, 0x30};
    static final String[][] SERVICES = {   // type, port, TXT strings
        {"_http._tcp.local", "8080", "path=/", "version=2"},
        {"_printer._tcp.local", "515", "rp=queue1"},
    };
    static String name;
    static InetAddress local;

    public static void main(String[] args) throws IOException {
        name = args[0];
        local = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(local, DESCRIPTION_PORT), 0);
        http.createContext("/description.xml", exchange -> {
            byte[] body = description().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        serve(SSDP_PORT, DiscoveryServer::ssdp);
        serve(MDNS_PORT, DiscoveryServer::mdns);
        serve(NETBIOS_PORT, DiscoveryServer::netbios);
        System.out.println("discovery stand-ins on 127.0.0.1:" + SSDP_PORT);
    }

    // Answers each datagram with what the handler makes of it; a null answer sends nothing.
    static void serve(int port, BiFunction<byte[], Integer, byte[]> handler) throws IOException {
        DatagramSocket socket = new DatagramSocket(port, local);
        new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (true) {
                try {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    socket.receive(request);
                    byte[] answer = handler.apply(buffer, request.getLength());
                    if (answer != null) {
                        socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
                    }
                } catch (IOException | RuntimeException e) {
                    System.err.println("port " + port + ": " + e);
                }
            }
        }).start();
    }

    static String description() {
        return "<?xml version=\"1.0\"?><root><specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                + "<friendlyName>" + name + "</friendlyName><manufacturer>Acme</manufacturer>"
                + "<modelName>Renderer 1</modelName><UDN>uuid:" + name.hashCode() + "</UDN></device></root>";
    }

    // An M-SEARCH gets a reply that points at the description
    static byte[] ssdp(byte[] request, int length) {
        String text = new String(request, 0, length, StandardCharsets.ISO_8859_1);
        // Any M-SEARCH gets the same upnp:rootdevice reply, whatever ST or MX it carries. Real
        // UPnP devices answer only search targets they match, after a random delay of up to MX
        // seconds.
        if (!text.startsWith("M-SEARCH")) {
            return null;
        }
        return ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\n"
                + "LOCATION: http://127.0.0.1:" + DESCRIPTION_PORT + "/description.xml\r\n"
                + "ST: upnp:rootdevice\r\nUSN: uuid:" + name.hashCode() + "::upnp:rootdevice\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1);
    }

    // The first question's name of a DNS message, and where it ends
    static String questionName(byte[] message, int[] end) {
        StringBuilder sb = new StringBuilder();
        int i = 12;
        while (message[i] != 0) {
            int len = message[i] & 0xff;
            sb.append(sb.length() > 0 ? "." : "").append(new String(message, i + 1, len, StandardCharsets.ISO_8859_1));
            i += len + 1;
        }
        end[0] = i + 1;
        return sb.toString();
    }

    static void u16(ByteArrayOutputStream out, int v) {
        out.write(v >> 8);
        out.write(v);
    }

    static byte[] labels(String dotted) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String label : dotted.split("\\.")) {
            out.write(label.length());
            out.writeBytes(label.getBytes(StandardCharsets.ISO_8859_1));
        }
        out.write(0);
        return out.toByteArray();
    }

    static void record(ByteArrayOutputStream out, String owner, int type, byte[] data) {
        out.writeBytes(labels(owner));
        u16(out, type);
        u16(out, 1);            // class IN
        u16(out, 0);
        u16(out, 120);          // TTL
        u16(out, data.length);
        out.writeBytes(data);
    }

    static ByteArrayOutputStream header(byte[] request, int answers) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(request[0]);
        out.write(request[1]);
        u16(out, 0x8400);       // response, authoritative
        u16(out, 0);
        u16(out, answers);
        u16(out, 0);
        u16(out, 0);
        return out;
    }

    // PTR for the service directory: the service types. PTR for a type: PTR, SRV, TXT and A of
    // the named instance. Anything else is not answered.
    static byte[] mdns(byte[] request, int length) {
        String asked = questionName(request, new int[1]);
        if (asked.equals("_services._dns-sd._udp.local")) {
            ByteArrayOutputStream out = header(request, SERVICES.length);
            for (String[] service : SERVICES) {
                record(out, asked, PTR, labels(service[0]));
            }
            return out.toByteArray();
        }
        for (String[] service : SERVICES) {
            if (service[0].equals(asked)) {
                String instance = name + "." + asked;
                ByteArrayOutputStream out = header(request, 4);
                record(out, asked, PTR, labels(instance));
                ByteArrayOutputStream srv = new ByteArrayOutputStream();
                u16(srv, 0);
                u16(srv, 0);
                u16(srv, Integer.parseInt(service[1]));
                srv.writeBytes(labels(name + ".local"));
                record(out, instance, SRV, srv.toByteArray());
                ByteArrayOutputStream txt = new ByteArrayOutputStream();
                for (String entry : Arrays.copyOfRange(service, 2, service.length)) {
                    txt.write(entry.length());
                    txt.writeBytes(entry.getBytes(StandardCharsets.ISO_8859_1));
                }
                record(out, instance, TXT, txt.toByteArray());
                record(out, name + ".local", A, local.getAddress());
                return out.toByteArray();
            }
        }
        return null;
    }

    // A node-status query gets the names: workstation, domain group and server, then the MAC
    static byte[] netbios(byte[] request, int length) {
        int[] end = new int[1];
        String asked = questionName(request, end);
        // The queried name is never compared with this device's name, so a node-status query for
        // any name gets this table, unlike a real NetBIOS host.
        int type = ((request[end[0]] & 0xff) << 8) | (request[end[0] + 1] & 0xff);
        if (type != NBSTAT) {
            return null;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(3);
        netbiosName(data, name, 0x00, 0x0400);
        netbiosName(data, "WORKGROUP", 0x00, 0x8400);
        netbiosName(data, name, 0x20, 0x0400);
        data.writeBytes(MAC);
        data.writeBytes(new byte[42]);      // statistics
        ByteArrayOutputStream out = header(request, 1);
        record(out, asked, NBSTAT, data.toByteArray());
        return out.toByteArray();
    }

    static void netbiosName(ByteArrayOutputStream out, String netbios, int suffix, int flags) {
        String padded = String.format("%-15.15s", netbios.toUpperCase());
        out.writeBytes(padded.getBytes(StandardCharsets.ISO_8859_1));
        out.write(suffix);
        u16(out, flags);
    }
}
