// Stand-in for the Minecraft news feed and its images; not the real service.
package io.ralnerex.stubs.services;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

/**
 * Stand-in, not the real news service: serves a Minecraft news feed (/v2/news.json, as the
 * launcher's FeatureData.news reads it) and its article images (/v2/images/...) on loopback.
 */
public final class NewsServer implements AutoCloseable {
    private final HttpServer server;
    private final String origin;

    private NewsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
        byte[] image = Exchanges.png(640, 360, new Color(0x2f5d3a), new Color(0xc9a25b));
        // The two entries are fixed and built once, so every request gets the same feed, unlike
        // the real one, which changes as articles are published.
        Object feed = Exchanges.map("version", 1, "entries", List.of(
                entry("Stand-in snapshot notes", "2026-12-10", "A <b>stand-in</b> Java Edition article served on loopback.",
                        "https://www.minecraft.net/en-us/article/stand-in-snapshot", "Java", "Java Edition"),
                entry("Stand-in community update", "2026-12-03", "A stand-in article for every edition.",
                        "https://www.minecraft.net/en-us/article/stand-in-community", "Bedrock", "News")));
        server.createContext("/v2/news.json", exchange -> Exchanges.json(exchange, 200, feed));
        server.createContext("/v2/images/", exchange -> {
            // Only this path serves an image, and both entries point to it.
            if (exchange.getRequestURI().getPath().equals("/v2/images/stand-in-article.png")) Exchanges.send(exchange, 200, "image/png", image);
            else Exchanges.json(exchange, 404, Exchanges.map("error", "NOT_FOUND"));
        });
        server.start();
    }

    private static Object entry(String title, String date, String text, String link, String type, String category) {
        return Exchanges.map("title", title, "date", date, "text", text, "readMoreLink", link,
                "newsPageImage", Exchanges.map("url", "/v2/images/stand-in-article.png", "dimensions", Exchanges.map("width", 640, "height", 360)),
                "newsType", List.of(type), "category", category);
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public static NewsServer start(int port) throws IOException { return new NewsServer(port); }

    /** http://127.0.0.1:PORT */
    public String origin() { return origin; }

    @Override public void close() { server.stop(0); }
}
