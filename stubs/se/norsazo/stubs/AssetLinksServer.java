/*
 * Stand-in for the Digital Asset Links statements server (the .well-known/assetlinks.json that
 * DigitalAssetLinksService downloads). Listens on 127.0.0.1 only and answers, on any path, the
 * statements for the packages and SHA-256 certificate fingerprints it has been given.
 */
package se.norsazo.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public final class AssetLinksServer implements AutoCloseable {
    private final Map<String, List<String>> fingerprints = new LinkedHashMap<>();
    private final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    /** Starts on 127.0.0.1 at a free port. */
    public AssetLinksServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = statements().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Lists packageName as signed by each of these fingerprints (replacing what it had). */
    public synchronized AssetLinksServer put(String packageName, String... sha256Fingerprints) {
        fingerprints.put(packageName, Arrays.asList(sha256Fingerprints));
        return this;
    }

    /** The statements URL. */
    public String url() {
        // Plain http on the loopback address; a real statements file must be served over https
        // from the site's own host.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/.well-known/assetlinks.json";
    }

    /** How many statements requests it has answered. */
    public int requests() {
        return requests.get();
    }

    private synchronized String statements() {
        return fingerprints.entrySet().stream()
                .map(e -> "{\"relation\":[\"delegate_permission/common.handle_all_urls\"],"
                        + "\"target\":{\"namespace\":\"android_app\",\"package_name\":" + quote(e.getKey())
                        + ",\"sha256_cert_fingerprints\":["
                        + e.getValue().stream().map(AssetLinksServer::quote).collect(Collectors.joining(","))
                        + "]}}")
                .collect(Collectors.joining(",", "[", "]"));
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
