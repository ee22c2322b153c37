/*
 * Stand-in for the app's image data server (stubs/, see README). An HTTP server on the loopback
 * address that answers GET /data/ldpi/<name>.jpg and /data/mdpi/<name>.jpg, whatever host the
 * request names, with the files of stubs/data/ldpi and stubs/data/mdpi, and 404 for anything it
 * does not have. The app reaches it through a setting, not through its urls: the JVM's
 * http.proxyHost=127.0.0.1 and http.proxyPort=<its port> (system property test.proxy.port).
 */
package com.velvoria.sapiens;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class DataServer implements HttpHandler {

    private static HttpServer server;
    private final File dataDir;

    private DataServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Starts the server once for this JVM, on the port and folder the build sets. */
    public static synchronized void start() throws IOException {
        if (server == null) {
            int port = Integer.parseInt(System.getProperty("test.proxy.port"));
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", new DataServer(new File(System.getProperty("stubs.data.dir"))));
            server.start();
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = null;
        if (exchange.getRequestMethod().equals("GET") && path.matches("/data/(ldpi|mdpi)/\\w+\\.jpg")) {
            file = new File(dataDir, path.substring("/data/".length()));
        }
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }
}
