/*
 * Tests HttpUtil against a loopback HttpServer started once for the class. It serves fixed bytes
 * with status 200 at /file.bin and a short text body with status 404 at /missing. Before each
 * test, the data directory property is pointed at that test's own temporary directory.
 */
package ralnerex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpUtilTest {
    /**
     * The 15 bytes served at /file.bin; their SHA-1 is the expected checksum.
     */
    static final byte[] CONTENT = "astra test file".getBytes(StandardCharsets.UTF_8);
    static HttpServer server;
    static String base;
    @TempDir Path data;

    @BeforeAll static void serve() throws IOException {
        // Port 0 lets the system pick a free port; base is built from the one actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/file.bin", exchange -> { exchange.sendResponseHeaders(200, CONTENT.length); exchange.getResponseBody().write(CONTENT); exchange.close(); });
        server.createContext("/missing", exchange -> { byte[] body = "no such file".getBytes(StandardCharsets.UTF_8); exchange.sendResponseHeaders(404, body.length); exchange.getResponseBody().write(body); exchange.close(); });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll static void stop() { server.stop(0); }

    @BeforeEach void dataDir() { System.setProperty("astra.data.dir", data.toString()); }

    @Test void downloadWritesTheCheckedFile() throws Exception {
        // The nested directories do not exist beforehand, so reading the file afterwards shows
        // that download created the whole path.
        Path target = data.resolve("game/libraries/file.bin");
        AtomicLong total = new AtomicLong();
        // The expected hash is lowercase hex SHA-1. The progress callback keeps the last reported
        // total, which must equal the 15 content bytes.
        new HttpUtil().download(base + "/file.bin", target, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(CONTENT)), (done, size) -> total.set(size));
        assertArrayEquals(CONTENT, Files.readAllBytes(target));
        assertEquals(CONTENT.length, total.get());
    }

    @Test void errorStatusCarriesStatusAndBody() {
        // A 404 response must throw, keeping the status and the response body as fields, and the
        // message must start with "HTTP 404".
        HttpUtil.HttpStatusException failure = assertThrows(HttpUtil.HttpStatusException.class, () -> new HttpUtil().getText(base + "/missing"));
        assertEquals(404, failure.status);
        assertEquals("no such file", failure.body);
        assertTrue(failure.getMessage().startsWith("HTTP 404"), failure.getMessage());
    }
}
