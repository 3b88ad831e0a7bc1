// Stands in for the game's update server (its CDN): a plain static file server on 127.0.0.1 that
// serves the files of one folder (the encoded version config, the resource lists, the zips) by GET,
// 404 for a file it does not have. The port is the caller's choice, 0 for any free port.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CdnServer {
    private final HttpServer server;

    public CdnServer(final File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = URLDecoder.decode(exchange.getRequestURI().getPath(), StandardCharsets.UTF_8.name());
            File file = new File(folder, path);
            boolean served = "GET".equals(exchange.getRequestMethod()) && file.isFile()
                    && file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
            System.out.println("CDN " + exchange.getRequestMethod() + " " + path + " " + (served ? 200 : 404));
            if (served) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    /** The folder URL, ending with '/'. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
