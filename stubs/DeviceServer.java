// Stand-in for a network device, since none can be had here: an HTTP API (login, device list, level,
// form and XML endpoints), a UDP responder and a TCP responder on 127.0.0.1, each answering from
// what it is sent and the user name and password it was started with.
// Run: java -cp "target/lib/*" stubs/DeviceServer.java USER PASSWORD
// Ports: HTTP 18081, UDP 18082, TCP 18083 (the bindings in stubs/bindings name them).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class DeviceServer {
    static final int HTTP_PORT = 18081, UDP_PORT = 18082, TCP_PORT = 18083;
    static final byte REPLY = (byte) 0xA5, ERROR = (byte) 0xEE;

    static String user, password;
    static final Set<String> keys = ConcurrentHashMap.newKeySet();
    static final Map<String, Integer> levels = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        user = args[0];
        password = args[1];
        InetAddress local = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(local, HTTP_PORT), 0);
        http.createContext("/api/login", DeviceServer::login);
        http.createContext("/api/devices", DeviceServer::devices);
        http.createContext("/api/level", DeviceServer::level);
        http.createContext("/api/inventory", DeviceServer::inventory);
        http.createContext("/api/form", DeviceServer::form);
        http.createContext("/api/xml", DeviceServer::xml);
        http.start();
        DatagramSocket udp = new DatagramSocket(UDP_PORT, local);
        ServerSocket tcp = new ServerSocket(TCP_PORT, 10, local);
        new Thread(() -> serveUdp(udp)).start();
        new Thread(() -> serveTcp(tcp)).start();
        System.out.println("device stand-in on 127.0.0.1:" + HTTP_PORT);
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void reply(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    static JSONObject status(boolean success) {
        return new JSONObject().put("status", new JSONObject().put("success", success));
    }

    // POST {"username", "password"}: a new session key, or 401
    static void login(HttpExchange exchange) throws IOException {
        JSONObject request = new JSONObject(body(exchange));
        if (user.equals(request.optString("username")) && password.equals(request.optString("password"))) {
            String key = UUID.randomUUID().toString();
            keys.add(key);
            JSONObject info = new JSONObject().put("type", "normal").put("timeout", 3600)
                    .put("message", "welcome " + user);
            reply(exchange, 200, "application/json", status(true).put("key", key).put("login_info", info).toString());
        } else {
            reply(exchange, 401, "application/json", status(false).toString());
        }
    }

    static JSONObject device(Object id, String service, String name) {
        return new JSONObject().put("id", id).put("service", service).put("name", name).put("ipAddress", "127.0.0.1");
    }

    // GET with header X-Session-Key: the devices, nested under devList, one id+service pair twice
    static void devices(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestHeaders().getFirst("X-Session-Key");
        if (key == null || !keys.contains(key)) {
            reply(exchange, 403, "application/json", status(false).toString());
            return;
        }
        JSONArray lights = new JSONArray().put(device(1, "light", "Desk lamp")).put(device(2, "light", "Ceiling"));
        JSONArray list = new JSONArray().put(new JSONObject().put("devList", lights))
                .put(device("th-1", "thermostat", "Hall"))
                .put(device(1, "light", "Desk lamp (again)"));
        reply(exchange, 200, "application/json", new JSONObject().put("devList", list).toString());
    }

    // POST {"device", "level"}: the level kept (clamped to 0..100) and the one before it
    static void level(HttpExchange exchange) throws IOException {
        JSONObject request = new JSONObject(body(exchange));
        String device = request.getString("device");
        int level = Math.max(0, Math.min(100, request.getInt("level")));
        Integer previous = levels.put(device, level);
        JSONObject answer = new JSONObject().put("device", device).put("level", level)
                .put("state", String.valueOf(level)).put("previous", previous == null ? 0 : previous);
        reply(exchange, 200, "application/json", answer.toString());
    }

    // GET: the rooms and their lights at this moment (the levels set through /api/level)
    static void inventory(HttpExchange exchange) throws IOException {
        JSONArray rooms = new JSONArray();
        String[] names = {"kitchen", "hall", "study"};
        int[] lights = {2, 1, 3};
        for (int i = 0; i < names.length; i++) {
            rooms.put(new JSONObject().put("name", names[i]).put("lights", lights[i])
                    .put("on", levels.getOrDefault(names[i], 0) > 0));
        }
        reply(exchange, 200, "application/json", new JSONObject().put("rooms", rooms).toString());
    }

    // POST application/x-www-form-urlencoded: the fields decoded, and their count
    static void form(HttpExchange exchange) throws IOException {
        JSONObject fields = new JSONObject();
        for (String pair : body(exchange).split("&")) {
            String[] nameValue = pair.split("=", 2);
            fields.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
        }
        reply(exchange, 200, "application/json", new JSONObject().put("fields", fields).put("count", fields.length()).toString());
    }

    // POST text/xml <command>...</command>: <reply> with each field's value in upper case
    static void xml(HttpExchange exchange) throws IOException {
        try {
            JSONObject command = XML.toJSONObject(body(exchange)).getJSONObject("command");
            JSONObject answer = new JSONObject();
            for (String name : command.keySet()) {
                answer.put(name, command.get(name).toString().toUpperCase());
            }
            reply(exchange, 200, "text/xml", "<?xml version=\"1.0\"?>" + XML.toString(answer, "reply"));
        } catch (JSONException e) {
            reply(exchange, 400, "text/xml", "<error>" + e.getMessage() + "</error>");
        }
    }

    // UDP: byte 0 is a command. 1: 0xA5 0x01 "hello " + the rest; 2: 0xA5 0x02 and the 16-bit
    // sum of the rest; any other: 0xEE and the command.
    static void serveUdp(DatagramSocket socket) {
        byte[] buffer = new byte[2048];
        while (true) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                byte[] answer = answerUdp(buffer, request.getLength());
                socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            } catch (IOException e) {
                System.err.println("udp: " + e);
            }
        }
    }

    static byte[] answerUdp(byte[] request, int length) {
        if (length > 0 && request[0] == 1) {
            byte[] text = ("hello " + new String(request, 1, length - 1, StandardCharsets.ISO_8859_1))
                    .getBytes(StandardCharsets.ISO_8859_1);
            byte[] answer = new byte[text.length + 2];
            answer[0] = REPLY;
            answer[1] = 1;
            System.arraycopy(text, 0, answer, 2, text.length);
            return answer;
        }
        if (length > 0 && request[0] == 2) {
            int sum = 0;
            for (int i = 1; i < length; i++) {
                sum += request[i] & 0xff;
            }
            return new byte[] {REPLY, 2, (byte) (sum >> 8), (byte) sum};
        }
        return new byte[] {ERROR, length > 0 ? request[0] : 0};
    }

    // TCP: reads one request and answers "TCP:" + request + ":" + its length, in two writes,
    // then closes the connection as many devices do.
    static void serveTcp(ServerSocket server) {
        while (true) {
            try (Socket client = server.accept()) {
                InputStream in = client.getInputStream();
                byte[] buffer = new byte[1024];
                int length = Math.max(0, in.read(buffer));
                String request = new String(buffer, 0, length, StandardCharsets.ISO_8859_1);
                OutputStream out = client.getOutputStream();
                out.write(("TCP:" + request).getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                Thread.sleep(50);
                out.write((":" + length).getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } catch (IOException | InterruptedException e) {
                System.err.println("tcp: " + e);
            }
        }
    }
}
