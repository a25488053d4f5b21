/*
 * Stand-in for the site (https://app.service.example), which can't be had here. A small HTTP server on
 * 127.0.0.1 that serves the files of a data folder under their paths, as the site serves what the app's
 * native code fetches: GET /mobile-version.json and GET /api/reels (data/api/reels). Paths under /api/
 * answer only a request that carries the sp_session cookie (else 401); a missing file is 404.
 * Run: java stubs/site/SiteStub.java DATA_FOLDER [PORT]
 */
package site;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SiteStub {
    public final HttpServer server;
    /** The paths asked for so far, in order. */
    public final List<String> asked = new CopyOnWriteArrayList<>();

    public SiteStub(final Path data, final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", x -> {
            final String path = x.getRequestURI().getPath();
            asked.add(path);
            final String cookie = x.getRequestHeaders().getFirst("Cookie");
            final Path file = data.resolve(path.substring(1));
            final int code = path.startsWith("/api/") && (cookie == null || !cookie.contains("sp_session=")) ? 401
                : Files.isRegularFile(file) ? 200 : 404;
            final byte[] body = code == 200 ? Files.readAllBytes(file) : new byte[0];
            x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(final String[] args) throws IOException {
        final SiteStub site = new SiteStub(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("site stub on 127.0.0.1:" + site.port() + ", serving " + args[0]);
    }
}
