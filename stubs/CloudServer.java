// Stand-in for the SDK's cloud, which can't be had here: only its binding fetch. Serves the binding
// files of a folder over HTTP on 127.0.0.1.
// Run: java -cp "target/lib/*" stubs/CloudServer.java PORT FOLDER   (PORT 0 takes a free port)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudServer {
    static final String BINDINGS_PATH = "/api/device/bindings";

    public static void main(String[] args) throws IOException {
        Path folder = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext(BINDINGS_PATH, exchange -> answer(exchange, folder));
        server.start();
        System.out.println("cloud stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }

    // Reads "iot_device" from the posted JSON and answers with the text of the file of that name.
    static void answer(HttpExchange exchange, Path folder) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            String name = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getString("iot_device");
            Path file = folder.resolve(name + ".json");
            if (name.matches("[\\w.-]+") && Files.isRegularFile(file)) {
                reply.put("success", true).put("binding", Files.readString(file));
            } else {
                reply.put("success", false).put("info", "no binding for " + name);
            }
        } catch (JSONException e) {
            reply.put("success", false).put("info", e.getMessage());
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
