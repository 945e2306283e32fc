package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The stand-ins of stubs/, each run once as a process of its own in the test JVM's network
 * namespace and stopped when the JVM ends. Each prints one line ending in ":PORT" once it listens.
 */
public final class StandIn {
    private static final Map<String, Integer> ports = new HashMap<>();

    public static synchronized int start(String source, String... args) throws Exception {
        String key = source + Arrays.toString(args);
        if (!ports.containsKey(key)) {
            String java = ProcessHandle.current().info().command().orElse("java");
            String jsonJar = Path.of(JSONObject.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
            List<String> command = new ArrayList<>(Arrays.asList(java, "-cp", jsonJar, "stubs/" + source));
            command.addAll(Arrays.asList(args));
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            if (line == null) {
                throw new IOException(source + " did not start");
            }
            ports.put(key, Integer.parseInt(line.substring(line.lastIndexOf(':') + 1).trim()));
        }
        return ports.get(key);
    }

    /** The cloud stand-in serving stubs/bindings, with weaver.server pointed at it. */
    public static void cloud() throws Exception {
        System.setProperty("weaver.server", "http://127.0.0.1:" + start("CloudServer.java", "0", "stubs/bindings"));
    }

    /** The cloud, and the device stand-in with user "admin", password "secret". */
    public static void device() throws Exception {
        cloud();
        start("DeviceServer.java", "admin", "secret");
    }
}
