// Stand-in for the game's online server, which is not served here: a plain local HTTP server (JDK
// com.sun.net.httpserver; runs in the JVM of the tests and the start launcher, not on a device).
// GET /<name> answers the file <name> from the first of its folders that has it, else 404.
package com.dratavel.truthordare.server;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameServerStandIn {
    public static final int DEFAULT_PORT = 8089;
    /** Names asked for, in order (for tests). */
    public final List<String> requested = Collections.synchronizedList(new ArrayList<String>());
    private final File[] folders;
    private HttpServer server;

    /** Serves from stubs/server-files, then src/main/assets (relative to the working directory). */
    public GameServerStandIn() {
        this(new File("stubs/server-files"), new File("src/main/assets"));
    }

    public GameServerStandIn(File... folders) {
        this.folders = folders;
    }

    /** Starts on 127.0.0.1:port (0 picks a free port); returns the port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            requested.add(name);
            File file = find(name);
            byte[] body = file != null ? Files.readAllBytes(file.toPath()) : "not found".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", file != null ? "application/xml" : "text/plain");
            exchange.sendResponseHeaders(file != null ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    private File find(String name) {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) return null;
        for (File folder : folders) {
            File f = new File(folder, name);
            if (f.isFile()) return f;
        }
        return null;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new GameServerStandIn().start(port);
        System.out.println("Game server stand-in on http://127.0.0.1:" + port + "/");
        Thread.currentThread().join();
    }
}
