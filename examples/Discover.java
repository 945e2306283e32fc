import unnamed.DeviceDiscovery;

/**
 * Prints the answer of DeviceDiscovery.discover for the JSON command given as the first argument.
 */
public class Discover {
    public static void main(String[] args) {
        System.out.println(DeviceDiscovery.discover(args[0], ""));
    }
}
