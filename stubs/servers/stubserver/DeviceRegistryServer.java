/*
 * Stand-in for the device registry, which can't be had here. GebetaService.registerDevice POSTs a
 * form to http://device-registry.example/ManageApps/add_device.php and updateRegisteredDevice to
 * .../update_device.php. This server keeps the devices it was told of, in memory, by device_id:
 * add answers "success" for a new device and "failed" for a known one; update answers "updated"
 * for a known one and "failed" otherwise. Any other path answers 404. Start it by itself (as root
 * for port 80):
 *   java stubs/servers/stubserver/DeviceRegistryServer.java [port]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceRegistryServer {

    private final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    private final HttpServer server;

    public DeviceRegistryServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        String id = form.get("device_id");
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String answer;
        if (path.equals("/ManageApps/add_device.php")) {
            answer = id != null && devices.putIfAbsent(id, form) == null ? "success" : "failed";
        } else if (path.equals("/ManageApps/update_device.php")) {
            answer = id != null && devices.computeIfPresent(id, (key, known) -> {
                known.putAll(form);
                return known;
            }) != null ? "updated" : "failed";
        } else {
            status = 404;
            answer = "Not found";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        new DeviceRegistryServer(port);
        System.out.println("Device registry on http://127.0.0.1:" + port + "/ManageApps/");
    }
}
