/*
 * Stand-in for the ad server, which can't be had here. A small HTTP server on this machine:
 *   GET /m/v1/ad?id=UNIT&...  200 with the creative kept for that ad unit id (UNIT.html in the
 *                             folder it is given), headers X-Imptracker and X-Clickthrough
 *                             pointing at /imp and /click; an id with no creative gets an empty
 *                             body, which the SDK reads as no fill.
 *   GET /imp?id=UNIT          counts the impression.
 *   GET /click?id=UNIT        302 to /landing?id=UNIT, which answers 200.
 * Each request is printed. Runs on its own:  java stubs/AdServer.java [port] [creatives folder]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdServer {

    private final HttpServer server;
    private final Path creatives;
    private final List<URI> adRequests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> impressions = Collections.synchronizedList(new ArrayList<>());

    /** Starts at once on 127.0.0.1; port 0 takes any free port. */
    public AdServer(int port, Path creatives) throws IOException {
        this.creatives = creatives;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/m/v1/ad", this::ad);
        this.server.createContext("/imp", exchange -> {
            impressions.add(id(exchange));
            answer(exchange, 200, "");
        });
        this.server.createContext("/click", exchange -> {
            exchange.getResponseHeaders().set("Location", base() + "/landing?id=" + id(exchange));
            answer(exchange, 302, "");
        });
        this.server.createContext("/landing", exchange -> answer(exchange, 200, "<html><body>landing</body></html>"));
        this.server.start();
    }

    /** Host, port and path of the ad endpoint, as ObtaVelSettings.setAdServer takes it. */
    public String adServerSetting() {
        return "127.0.0.1:" + server.getAddress().getPort() + "/m/v1/ad";
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Every ad request seen, in order. */
    public List<URI> adRequests() {
        return new ArrayList<>(adRequests);
    }

    /** The ad unit id of every impression seen, in order. */
    public List<String> impressions() {
        return new ArrayList<>(impressions);
    }

    public void stop() {
        server.stop(0);
    }

    private void ad(HttpExchange exchange) throws IOException {
        adRequests.add(exchange.getRequestURI());
        String id = id(exchange);
        Path creative = creatives.resolve(id + ".html");
        if (!id.isEmpty() && Files.isRegularFile(creative)) {
            exchange.getResponseHeaders().set("X-Imptracker", base() + "/imp?id=" + id);
            exchange.getResponseHeaders().set("X-Clickthrough", base() + "/click?id=" + id);
            answer(exchange, 200, new String(Files.readAllBytes(creative), StandardCharsets.UTF_8));
        } else {
            answer(exchange, 200, "");
        }
    }

    private static String id(HttpExchange exchange) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("id=")) {
                return pair.substring(3);
            }
        }
        return "";
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        System.out.println("ad server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/creatives");
        AdServer adServer = new AdServer(port, folder);
        System.out.println("ad server on " + adServer.adServerSetting() + ", creatives from " + folder.toAbsolutePath());
    }
}
