/*
 * Sends an HTTP request through a copy of the caller's client that never follows redirects, then
 * follows redirects itself. Each hop's target is checked, the method and headers are adjusted, and
 * it gives up after five hops. Every single exchange goes through once(), which takes an ApiBudget
 * permit and reports the status and headers back to ApiBudget. When the body is an InputStream,
 * the permit stays held until that stream ends or is closed. The derived no-redirect clients are
 * cached per caller client in a shared synchronized weak map.
 */
package ralnerex;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import javax.net.ssl.SSLSession;

public final class LimitedHttp {
    /**
     * Delegates every accessor to the real response but returns its own body, so the caller gets
     * the permit-holding stream in place of the raw one.
     */
    private record Response<T>(HttpResponse<T> original, T body) implements HttpResponse<T> {
        @Override
        public int statusCode() {
            return original.statusCode();
        }

        @Override
        public HttpRequest request() {
            return original.request();
        }

        @Override
        public Optional<HttpResponse<T>> previousResponse() {
            return original.previousResponse();
        }

        @Override
        public HttpHeaders headers() {
            return original.headers();
        }

        @Override
        public Optional<SSLSession> sslSession() {
            return original.sslSession();
        }

        @Override
        public URI uri() {
            return original.uri();
        }

        @Override
        public HttpClient.Version version() {
            return original.version();
        }
    }

    /**
     * Weak keys let an entry go once the caller's client is unreachable; the get-then-put in
     * send() also locks the map so two threads never build two copies for one client.
     */
    private static final Map<HttpClient, HttpClient> direct =
            Collections.synchronizedMap(new WeakHashMap<>());

    private LimitedHttp() {
    }

    public static <T> HttpResponse<T> send(
            HttpClient client,
            HttpRequest request,
            HttpResponse.BodyHandler<T> handler) throws IOException, InterruptedException {

        // A client whose policy is already NEVER is used directly, and the loop then returns its
        // first response.
        HttpClient directClient = client;
        if (client.followRedirects() != HttpClient.Redirect.NEVER) {
            synchronized (direct) {
                directClient = direct.get(client);
                if (directClient == null) {
                    // Copies the settings this code reads from the caller's client, so the copy
                    // differs only in its redirect policy.
                    HttpClient.Builder builder = HttpClient.newBuilder()
                            .followRedirects(HttpClient.Redirect.NEVER)
                            .sslContext(client.sslContext())
                            .sslParameters(client.sslParameters())
                            .version(client.version());
                    client.connectTimeout().ifPresent(builder::connectTimeout);
                    client.cookieHandler().ifPresent(builder::cookieHandler);
                    client.executor().ifPresent(builder::executor);
                    client.proxy().ifPresent(builder::proxy);
                    client.authenticator().ifPresent(builder::authenticator);
                    directClient = builder.build();
                    direct.put(client, directClient);
                }
            }
        }

        HttpRequest current = request;
        int redirects = 0;
        while (true) {
            HttpResponse<T> response = once(directClient, current, handler);
            int code = response.statusCode();
            // The loop ends here unless the caller's policy allows redirects, the status is 301,
            // 302, 303, 307 or 308, and a Location header exists; a 304, for example, is returned
            // as is.
            if (client.followRedirects() == HttpClient.Redirect.NEVER
                    || !Set.of(301, 302, 303, 307, 308).contains(code)
                    || response.headers().firstValue("Location").isEmpty()) {
                return response;
            }

            URI target;
            try {
                // A relative Location such as "../next" is resolved against the current request
                // URI; malformed syntax raises IllegalArgumentException.
                target = current.uri().resolve(response.headers().firstValue("Location").orElseThrow());
            } catch (IllegalArgumentException invalid) {
                // Closing a stream body also releases the permit held by the wrapped stream before
                // the error leaves.
                close(response.body());
                throw new IOException("Invalid redirect address", invalid);
            }
            // Only http or https targets that have a host and no user-info part are followed.
            if (!Set.of("https", "http").contains(target.getScheme())
                    || target.getHost() == null || target.getUserInfo() != null) {
                close(response.body());
                throw new IOException("Invalid redirect address");
            }
            // Under NORMAL, a move from https to plain http is not followed; the redirect response
            // goes back to the caller with its body still open.
            if (client.followRedirects() == HttpClient.Redirect.NORMAL
                    && current.uri().getScheme().equals("https")
                    && !target.getScheme().equals("https")) {
                return response;
            }

            // Each hop closes the previous body first; the sixth redirect throws, so at most six
            // requests are sent.
            close(response.body());
            if (++redirects > 5) {
                throw new IOException("Too many redirects");
            }

            String method = current.method();
            // A 303 turns every method but HEAD into GET, and a 301 or 302 turns only POST into
            // GET; a 307 or 308 keeps the method and body.
            boolean toGet = code == 303 && !method.equals("HEAD")
                    || (code == 301 || code == 302) && method.equals("POST");
            HttpRequest.Builder next = HttpRequest.newBuilder(target)
                    .expectContinue(current.expectContinue());
            current.timeout().ifPresent(next::timeout);
            current.version().ifPresent(next::version);

            // Scheme and host are compared case-insensitively, and ports through port(), so an
            // explicit :443 on https matches an absent port.
            boolean sameOrigin = current.uri().getScheme().equalsIgnoreCase(target.getScheme())
                    && current.uri().getHost().equalsIgnoreCase(target.getHost())
                    && port(current.uri()) == port(target);
            // Names are lowercased only for matching; copied headers keep their original spelling.
            // Credentials are dropped across origins, and body headers are dropped when switching
            // to GET.
            for (var entry : current.headers().map().entrySet()) {
                String name = entry.getKey().toLowerCase(Locale.ROOT);
                if (!sameOrigin && Set.of("authorization", "cookie", "proxy-authorization").contains(name)) {
                    continue;
                }
                if (toGet && Set.of("content-type", "content-length").contains(name)) {
                    continue;
                }
                for (String value : entry.getValue()) {
                    next.header(entry.getKey(), value);
                }
            }
            // When the method is kept, the same body publisher is sent again.
            next.method(toGet ? "GET" : method,
                    toGet ? HttpRequest.BodyPublishers.noBody()
                            : current.bodyPublisher().orElse(HttpRequest.BodyPublishers.noBody()));
            current = next.build();
        }
    }

    /**
     * A port of -1 means none was given; it becomes 443 for https and 80 for any other scheme.
     */
    private static int port(URI uri) {
        return uri.getPort() == -1 ? uri.getScheme().equals("https") ? 443 : 80 : uri.getPort();
    }

    /**
     * Only InputStream bodies are closed; bodies of any other type are left alone.
     */
    private static void close(Object body) throws IOException {
        if (body instanceof InputStream input) {
            input.close();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> HttpResponse<T> once(
            HttpClient client,
            HttpRequest request,
            HttpResponse.BodyHandler<T> handler) throws IOException, InterruptedException {

        // The owned flag records whether releasing the permit has passed to the wrapped stream;
        // until then, the finally block releases it, including when send() throws.
        ApiBudget.Permit permit = ApiBudget.before(request.uri(), request.method());
        boolean owned = false;
        try {
            HttpResponse<T> response = client.send(request, handler);
            ApiBudget.response(
                    request.uri(), request.method(), response.statusCode(), response.headers().map());
            if (response.body() instanceof InputStream input) {
                // Holds the permit until the body stream is fully read or closed.
                InputStream wrapped = new FilterInputStream(input) {
                    // The done flag makes the permit close once, even when end-of-stream is
                    // followed by close().
                    boolean done;

                    private void finish() {
                        if (!done) {
                            done = true;
                            permit.close();
                        }
                    }

                    @Override
                    public int read() throws IOException {
                        // A negative result means end of stream, which releases the permit.
                        int value = super.read();
                        if (value < 0) {
                            finish();
                        }
                        return value;
                    }

                    @Override
                    public int read(byte[] bytes, int offset, int length)
                            throws IOException {
                        int count = super.read(bytes, offset, length);
                        if (count < 0) {
                            finish();
                        }
                        return count;
                    }

                    @Override
                    public void close() throws IOException {
                        try {
                            super.close();
                        } finally {
                            finish();
                        }
                    }
                };
                // From here the stream owns the permit, so the finally block must skip it.
                owned = true;
                return new Response<>(response, (T) wrapped);
            }
            // For any other body type the permit is released as soon as this method returns.
            return response;
        } finally {
            if (!owned) {
                permit.close();
            }
        }
    }
}
