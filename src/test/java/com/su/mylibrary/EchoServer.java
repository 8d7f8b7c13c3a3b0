/*
 * Starts a JDK HttpServer on a free loopback port as soon as it is built, and its single handler
 * on "/" overwrites the three public fields with each request before replying. A test builds the
 * server, sends a request to url(), reads the fields after the reply has come back, and close()
 * shuts the server down.
 */
package com.su.mylibrary;

import cn.hutool.core.io.IoUtil;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A plain HTTP server on 127.0.0.1 for the tests: it keeps the last request and answers with its body,
 * or with its path and query when it has none.
 */
public class EchoServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Volatile because the handler writes these on the server's dispatch thread while the test
     * thread reads them; each field is null until the first request arrives.
     */
    public volatile String method;
    public volatile String body;
    public volatile Headers headers;

    public EchoServer() throws IOException {
        // Port 0 lets the system pick any free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            headers = exchange.getRequestHeaders();
            body = IoUtil.read(exchange.getRequestBody(), StandardCharsets.UTF_8);
            // For example, a GET to /page?q=1 with no body gets "/page?q=1" back.
            String reply = body.isEmpty() ? exchange.getRequestURI().toString() : body;
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            // Sends the UTF-8 byte count rather than the character count, so multibyte text gets a
            // correct fixed length.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public String url() {
        // Reads the port from the bound address because the constructor asked for port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
