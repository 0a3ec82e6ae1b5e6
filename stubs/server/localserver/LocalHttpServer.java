/*
 * Stand-in for the outside servers that the app's data names (the feed host, the live stream's
 * SHOUTcast status page, the host of downloadable tracks). It serves the files of one folder on
 * this machine; the tests and the start command point the data's example.com hosts at it as an
 * HTTP proxy. Compiled for the tests and the start command only, not into the app.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Serves the files of one folder on a free loopback port, looking each up by URL path alone, so
 * every proxied host shares one tree. Call start, then proxyHttpThroughIt; stop clears those
 * JVM-wide proxy properties.
 */
public final class LocalHttpServer {
    private final HttpServer server;
    private final File root;

    private LocalHttpServer(HttpServer server, File root) {
        this.server = server;
        this.root = root;
    }

    /** Serves the files under root on a free loopback port. */
    public static LocalHttpServer start(File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        LocalHttpServer local = new LocalHttpServer(server, root);
        server.createContext("/", local::handle);
        server.start();
        return local;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Sends every plain-HTTP request of this JVM here, whatever its host and port. */
    public void proxyHttpThroughIt() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Through a proxy the request line holds the whole URL; only its path is looked up.
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        // Every method other than HEAD gets the whole file, with no byte ranges.
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(200, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "json": return "application/json";
            case "html": case "htm": return "text/html";
            case "txt": return "text/plain";
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/x-wav";
            case "m3u": return "audio/x-mpegurl";
            case "xml": return "text/xml";
            default: return "application/octet-stream";
        }
    }
}
