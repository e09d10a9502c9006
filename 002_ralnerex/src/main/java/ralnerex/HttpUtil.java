/*
 * Sends the launcher's web requests through a single HttpClient that follows normal redirects.
 * Each public call builds its request with request(), which fixes the URI, a 2 minute timeout and
 * the User-Agent, and hands it to send(), which goes through LimitedHttp and returns the body
 * bytes or throws HttpStatusException with the decoded body. The text and JSON methods decode
 * those bytes as UTF-8 and pass them to Json, whose obj and arr turn an unexpected top-level shape
 * into an empty map or list. download passes this instance to DownloadHub, while digest and enc
 * are static helpers that need no client.
 */
package ralnerex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

/**
 * Web requests for the launcher services. One shared client; every request goes through
 * {@link LimitedHttp}, so redirects and per-host budgets apply. Any non-2xx answer throws
 * {@link HttpStatusException}.
 */
public final class HttpUtil {
    /**
     * Sent as User-Agent on every request that request() builds.
     */
    private static final String AGENT = "RalneRex/0.9.0 (https://updates.example)";
    /**
     * The 20 second limit covers only connecting; the per-request timeout covers the whole
     * exchange.
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20))
            .followRedirects(HttpClient.Redirect.NORMAL).build();

    /** A non-2xx response; body is the response text for callers that read error details. */
    public static final class HttpStatusException extends IOException {
        public final int status;
        public final String body;

        public HttpStatusException(int status, String body, String url) {
            // The message names only the host, so the URL's path and query stay out of it.
            super("HTTP " + status + " from " + host(url));
            this.status = status;
            this.body = body;
        }

        private static String host(String url) {
            // A URL that does not parse, or has no host part, is shown whole.
            try { String host = URI.create(url).getHost(); return host == null ? url : host; } catch (RuntimeException e) { return url; }
        }
    }

    public static String enc(String value) { return URLEncoder.encode(value, StandardCharsets.UTF_8); }

    /** Lowercase hex digest of a file, e.g. algorithm "SHA-1". */
    public static String digest(Path file, String algorithm) throws IOException {
        MessageDigest digest;
        // An unknown algorithm name is rethrown as IOException, so callers catch a single type.
        try { digest = MessageDigest.getInstance(algorithm); } catch (GeneralSecurityException e) { throw new IOException(e.getMessage(), e); }
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[65536];
            // Reads 64 KiB at a time, so the file is never held in memory whole.
            for (int count; (count = in.read(buffer)) != -1;) digest.update(buffer, 0, count);
        }
        // For example, SHA-1 gives 20 bytes, written as 40 lower-case hex characters.
        return HexFormat.of().formatHex(digest.digest());
    }

    public String getText(String url) throws IOException, InterruptedException { return text(getBytes(url)); }

    public Map<String, Object> getJson(String url) throws IOException, InterruptedException { return Json.obj(Json.parse(getText(url))); }

    public List<Object> getJsonArray(String url) throws IOException, InterruptedException { return Json.arr(Json.parse(getText(url))); }

    public Map<String, Object> getJsonAuthorized(String url, String bearerToken) throws IOException, InterruptedException {
        return Json.obj(Json.parse(text(send(request(url).header("Authorization", "Bearer " + bearerToken).GET(), url))));
    }

    public byte[] getBytes(String url) throws IOException, InterruptedException { return send(request(url).GET(), url); }

    /** Sends body as JSON; headers may be null. */
    public Map<String, Object> postJson(String url, Object body, Map<String, String> headers) throws IOException, InterruptedException {
        // A null headers map becomes an empty one because postJsonRaw iterates it.
        return postJsonRaw(url, Json.stringify(body), headers == null ? Map.of() : headers);
    }

    /** Sends json exactly as given, so a signature over its UTF-8 bytes stays valid. */
    public Map<String, Object> postJsonRaw(String url, String json, Map<String, String> headers) throws IOException, InterruptedException {
        HttpRequest.Builder request = request(url).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8));
        // header() adds values rather than replacing them, so a Content-Type here is sent
        // alongside the JSON one.
        headers.forEach(request::header);
        return Json.obj(Json.parse(text(send(request, url))));
    }

    /** Uploads a PNG skin as multipart form data: field "variant" and file part "file". */
    public void postMultipartSkin(String url, String bearerToken, String variant, Path pngFile) throws IOException, InterruptedException {
        // A random boundary per upload, so it is unlikely to occur inside the PNG bytes.
        String boundary = "astra-" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"variant\"\r\n\r\n" + variant + "\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"skin.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        // The whole file is read into memory and placed between the file part's headers and the
        // closing boundary.
        body.writeBytes(Files.readAllBytes(pngFile));
        body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        send(request(url).header("Authorization", "Bearer " + bearerToken).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())), url);
    }

    /** See {@link DownloadHub#download}: sha1 null or blank skips the check; progress may be null. */
    public void download(String url, Path target, String sha1, BiConsumer<Long, Long> progress) throws IOException, InterruptedException {
        DownloadHub.download(this, url, target, sha1, progress);
    }

    private static HttpRequest.Builder request(String url) {
        return HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(2)).header("User-Agent", AGENT);
    }

    private static String text(byte[] body) { return new String(body, StandardCharsets.UTF_8); }

    private byte[] send(HttpRequest.Builder request, String url) throws IOException, InterruptedException {
        HttpResponse<byte[]> response = LimitedHttp.send(client, request.build(), HttpResponse.BodyHandlers.ofByteArray());
        // Integer division by 100 keeps only the status class: 204 passes, 304 and 404 throw.
        if (response.statusCode() / 100 != 2) throw new HttpStatusException(response.statusCode(), text(response.body()), url);
        return response.body();
    }
}
