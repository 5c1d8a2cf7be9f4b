package com.syledex.stubs;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the maker's licence server: a small HTTP server on this machine's loopback that
 * answers every licence request with a refusal. It is started on first use, on a free port.
 */
@DoNotInstrument
public final class LicenseServerStandIn {

    private static HttpServer server;

    private LicenseServerStandIn() {
    }

    /** The licence-check URL of the running stand-in; starts it when needed. */
    public static synchronized String url() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException("The licence server stand-in can't start", e);
            }
            server.createContext("/license", exchange -> {
                byte[] body = "refused: this licence key is not valid".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/license";
    }
}
