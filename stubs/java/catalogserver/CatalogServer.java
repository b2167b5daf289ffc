// Stand-in for the catalog server (catalogs.example / books.example), which does not exist here.
// It serves the files of one folder by URL path only: the host and the query are ignored, so
// http://catalogs.example/Catalogs/1075.pdf?dt=a sent through the JVM's http.proxyHost/proxyPort
// gives the file <root>/Catalogs/1075.pdf. An existing file gets 200 with Content-Length;
// anything else, including paths that leave the folder, gets 404.
package catalogserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class CatalogServer {

    /** Starts a server on 127.0.0.1 (port 0 = any free port) serving root; stop it with stop(0). */
    public static HttpServer start(int port, File root) throws IOException {
        final File base = root.getCanonicalFile();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                serve(exchange, base);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, File base) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = path == null ? null : new File(base, path).getCanonicalFile();
        boolean inside = file != null && file.getPath().startsWith(base.getPath() + File.separator);
        if (!inside || !file.isFile()) {
            byte[] body = "Not Found".getBytes("UTF-8");
            exchange.sendResponseHeaders(404, body.length);
            exchange.getResponseBody().write(body);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        if ("HEAD".equalsIgnoreCase(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".xml")) return "text/xml; charset=utf-8";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File root = new File(args.length > 1 ? args[1] : "stubs/catalog");
        HttpServer server = start(port, root);
        int actual = server.getAddress().getPort();
        System.out.println("Catalog server on port " + actual + ", serving " + root.getCanonicalPath());
        System.out.println("Use: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + actual);
    }
}
