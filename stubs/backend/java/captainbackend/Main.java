// Stand-in for the captain backend (not the real server): runs it on fixed loopback ports.
// Usage: Main [restPort=8480] [socketPort=8481] [seed=stubs/backend/seed.json]
package captainbackend;

import java.nio.file.Paths;

public class Main {
    public static void main(String[] a) throws Exception {
        Backend b = new Backend(Paths.get(a.length > 2 ? a[2] : Backend.DEFAULT_SEED));
        b.start(a.length > 0 ? Integer.parseInt(a[0]) : 8480, a.length > 1 ? Integer.parseInt(a[1]) : 8481);
        Runtime.getRuntime().addShutdownHook(new Thread(b::stop));
        System.out.println("Captain backend stand-in (not the real server)");
        System.out.println("  API:        " + b.apiUrl());
        System.out.println("  Directions: " + b.baseUrl() + "maps/api/directions/json");
        System.out.println("  Socket.io:  " + b.socketUrl());
        Thread.currentThread().join();
    }
}
