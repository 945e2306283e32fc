package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * A stand-in of stubs/ run as a process of its own, in the test JVM's network namespace. Each
 * stand-in prints one line ending in ":PORT" once it listens.
 */
public final class StandIn implements AutoCloseable {
    public final Process process;
    public final int port;

    private StandIn(Process process, int port) {
        this.process = process;
        this.port = port;
    }

    public static StandIn start(String source, String... args) throws IOException, URISyntaxException {
        String java = ProcessHandle.current().info().command().orElse("java");
        String jsonJar = Path.of(JSONObject.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        List<String> command = new ArrayList<>(Arrays.asList(java, "-cp", jsonJar, "stubs/" + source));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null) {
            throw new IOException(source + " did not start");
        }
        return new StandIn(process, Integer.parseInt(line.substring(line.lastIndexOf(':') + 1).trim()));
    }

    /** The cloud stand-in serving stubs/bindings, with weaver.server pointed at it. */
    public static StandIn cloud() throws IOException, URISyntaxException {
        StandIn cloud = start("CloudServer.java", "0", "stubs/bindings");
        System.setProperty("weaver.server", "http://127.0.0.1:" + cloud.port);
        return cloud;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
