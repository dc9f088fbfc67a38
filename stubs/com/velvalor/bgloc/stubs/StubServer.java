/*
 * Each subclass gets its own loopback server, started by the constructor and kept until stop();
 * any exception from answer becomes a 500 JSON reply naming its class.
 */
package com.velvalor.bgloc.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Shared by the stand-ins in stubs/: an in-process HTTP server on a free loopback port that hands
 * each request's body to answer() and sends back its reply.
 */
public abstract class StubServer implements HttpHandler {

    protected record Reply(int status, String body) { }

    private final HttpServer server;

    protected StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The base URL, ending with "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    protected abstract Reply answer(HttpExchange exchange, String body) throws Exception;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = answer(exchange, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            reply = new Reply(500, "{\"message\":\"" + e.getClass().getSimpleName() + "\"}");
        }
        byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status(), bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
