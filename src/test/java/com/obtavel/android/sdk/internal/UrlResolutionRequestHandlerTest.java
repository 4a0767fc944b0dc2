/*
 * Tests resolving a URL by following HTTP redirects. UrlResolutionRequestHandler.resolve works
 * asynchronously and calls back with the final URL or an error, and the helper waits for each new
 * result so that indexes in results follow call order. The second test uses the JDK HttpServer for
 * an endless redirect chain and a redirect to a non-http scheme.
 */
package com.obtavel.android.sdk.internal;

import static org.junit.Assert.assertEquals;

import com.obtavel.android.sdk.AdTestCase;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class UrlResolutionRequestHandlerTest extends AdTestCase {

    private final List<String> results = new ArrayList<>();

    private void resolve(String url) {
        // The size before the call lets each resolve wait for its own result and not an earlier
        // one.
        int before = results.size();
        UrlResolutionRequestHandler.resolve(url, new UrlResolutionResponseHandler() {
            @Override
            public void processUrlResolutionResponse(String resolved) {
                results.add(resolved);
            }

            @Override
            public void processUrlResolutionError() {
                results.add("error");
            }
        });
        await("resolved " + url, () -> results.size() > before);
    }

    @Test
    public void resolvesATrackingUrlToItsLandingPage() {
        resolve(adServer.base() + "/click?id=j9");
        assertEquals(adServer.base() + "/landing?id=j9", results.get(0));
    }

    @Test
    public void followsAtMostTenRedirectsAndStopsAtTheLastHttpUrl() throws Exception {
        HttpServer redirects = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + redirects.getAddress().getPort();
        // Each /hop?n redirects to /hop?n+1 with no end, so only the resolver's limit stops the
        // chain.
        redirects.createContext("/hop", exchange -> {
            int hop = Integer.parseInt(exchange.getRequestURI().getQuery());
            exchange.getResponseHeaders().set("Location", base + "/hop?" + (hop + 1));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        redirects.createContext("/app", exchange -> {
            exchange.getResponseHeaders().set("Location", "market://details?id=com.example");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        redirects.start();
        try {
            resolve(base + "/hop?0");
            // Starting at hop?0, the result hop?9 is the tenth URL of the chain; its redirect to
            // hop?10 is not followed.
            assertEquals(base + "/hop?9", results.get(0));
            resolve(base + "/app");
            // /app redirects to a market: URL, so the result stays at the last http URL, /app
            // itself.
            assertEquals(base + "/app", results.get(1));
            resolve("market://details?id=com.example");
            // Starting from a non-http URL gives the error callback.
            assertEquals("error", results.get(2));
        } finally {
            redirects.stop(0);
        }
    }
}
