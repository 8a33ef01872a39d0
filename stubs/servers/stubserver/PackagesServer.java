/*
 * Stand-in for the packages server, which can't be had here. GebetaService.updateUssdCode GETs
 * https://packages-host.example/Gebeta/api/getPackages.php; this server answers that path with the
 * JSON array of a data file (stubs/servers/packages.json: the app's bundles with their USSD codes)
 * and any other path with 404. Its HTTPS key is the JVM's key store (javax.net.ssl.keyStore), made
 * at build time by stubs/servers/make-key.sh. Start it by itself (as root for port 443):
 *   java -Djavax.net.ssl.keyStore=target/stub-servers/keys.p12 -Djavax.net.ssl.keyStorePassword=changeit \
 *       stubs/servers/stubserver/PackagesServer.java [port] [data file]
 */
package stubserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.net.ssl.SSLContext;

public class PackagesServer {

    public static final String PATH = "/Gebeta/api/getPackages.php";

    private final HttpsServer server;

    public PackagesServer(int port, Path data) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals(PATH);
            byte[] body = found ? Files.readAllBytes(data) : "Not found".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", found ? "application/json" : "text/plain");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/servers/packages.json");
        new PackagesServer(port, data);
        System.out.println("Packages server on https://127.0.0.1:" + port + PATH);
    }
}
