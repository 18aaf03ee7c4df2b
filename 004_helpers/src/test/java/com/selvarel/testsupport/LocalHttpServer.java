/*
 * A web server for the tests: the JDK's HttpServer on 127.0.0.1 and a free port, answering GET
 * on each path with the bytes given for it.
 */
package com.selvarel.testsupport;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class LocalHttpServer implements AutoCloseable {

    private final HttpServer server;

    public LocalHttpServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    /** Serves body at path and returns its URL. */
    public String serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
