/*
 * Keeps update settings in a properties file, and fetches, verifies and downloads signed desktop
 * releases. The constructor loads an RSA public key and any saved settings. check() fetches a
 * signed envelope from the configured origin and passes it to verify(), which checks an RSASSA-PSS
 * signature over the payload, validates the release fields, and returns a Release only when its
 * sequence is newer than the installed one. download() then fetches the artifact that Release
 * names, bounded by its signed size and SHA-256. connect() follows redirects by hand but only
 * within the same HTTPS origin, and settings are written through a temporary file and
 * atomicMove().
 */
package ralnerex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.LongConsumer;

/** Checks and verifies signed desktop releases from an HTTPS origin. */
public final class DesktopUpdates {
    /**
     * Fallback origin, used when neither the saved settings nor the astra.update.server property
     * name a server.
     */
    public static final String DEFAULT_SERVER = "https://updates.example";
    /**
     * 512L << 20 is 512 MiB, or 536,870,912 bytes, the largest signed artifact size verify()
     * accepts.
     */
    public static final long MAX_EXECUTABLE_SIZE = 512L << 20;

    /**
     * verify() builds these only after the signature and field checks pass; sequence is compared
     * with the installed build, and expires is an epoch-second deadline that download() checks
     * again.
     */
    public record Release(String version, long sequence, String artifactPath, long size, String sha256,
                          String notes, long expires) {}

    /**
     * Holds the "server" and "automatic" keys; the synchronized accessors and configure() read and
     * change it under the instance lock.
     */
    private final Properties state = new Properties();
    private final PublicKey key;
    /**
     * Sequence number of the running build; verify() returns null, and download() refuses, for any
     * release whose sequence is not strictly greater.
     */
    private final long installedSequence;
    private final Path stateFile;

    public DesktopUpdates(Path directory, long currentSequence) throws Exception {
        // The key comes from a classpath resource; if it is absent, the stream is null and the
        // next constructor turns that into an IOException.
        this(directory, currentSequence, NativeDesktop.class.getResourceAsStream("/astra/update-key.der"));
    }

    DesktopUpdates(Path directory, long currentSequence, InputStream keyInput) throws Exception {
        // The stream is closed even when parsing fails; its bytes must be a DER-encoded X.509
        // public key.
        try (InputStream input = keyInput) {
            if (input == null) throw new IOException("The update verification key is missing.");
            key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(input.readAllBytes()));
        }
        installedSequence = currentSequence;
        stateFile = directory.resolve("desktop-updates.properties");
        // Without a state file, server() returns astra.update.server or else DEFAULT_SERVER, and
        // automatic() returns true.
        if (Files.isRegularFile(stateFile)) try (InputStream input = Files.newInputStream(stateFile)) {
            state.load(input);
        }
    }

    public synchronized String server() {
        // A missing or blank saved value falls through to the system property, then to
        // DEFAULT_SERVER.
        String value = state.getProperty("server", "");
        return value.isBlank() ? System.getProperty("astra.update.server", DEFAULT_SERVER) : value;
    }

    public synchronized boolean automatic() {
        return Boolean.parseBoolean(state.getProperty("automatic", "true"));
    }

    public synchronized void configure(String server, boolean automatic) throws IOException {
        // The address is normalized before anything is stored, so a rejected address leaves the
        // settings unchanged; a null or blank address stores DEFAULT_SERVER.
        URI origin = normalizeOrigin(server == null || server.isBlank() ? DEFAULT_SERVER : server);
        state.setProperty("server", origin.toString());
        state.setProperty("automatic", Boolean.toString(automatic));
        save();
    }

    private void save() throws IOException {
        Files.createDirectories(stateFile.getParent());
        // The temporary file sits in the same directory as the target, so the move stays on one
        // file system, as an atomic move requires.
        Path temporary = Files.createTempFile(stateFile.getParent(), "desktop-settings-", ".tmp");
        try {
            try (OutputStream output = Files.newOutputStream(temporary)) {
                state.store(output, "Astra desktop update settings");
            }
            atomicMove(temporary, stateFile);
        } finally { Files.deleteIfExists(temporary); }
    }

    public static URI normalizeOrigin(String value) throws IOException {
        try {
            URI uri = URI.create(value.strip());
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null
                    || !(uri.getPath().isEmpty() || uri.getPath().equals("/")))
                throw new IOException("Enter the HTTPS address of your Astra server, without a subfolder.");
            return new URI("https", null, uri.getHost().toLowerCase(Locale.ROOT), uri.getPort(), "/", null, null);
        } catch (IllegalArgumentException | URISyntaxException exception) {
            throw new IOException("The update-server address is invalid.", exception);
        }
    }

    public Release check() throws Exception {
        if (server().isBlank()) throw new IOException("Save your update-server address first.");
        URI origin = normalizeOrigin(server());
        HttpURLConnection connection = connect(origin.resolve("api/v1/releases/stable"), origin);
        byte[] body;
        try (InputStream input = connection.getInputStream()) {
            // One byte beyond the 256 KiB limit is read so that an oversized body is rejected
            // rather than silently cut: a 262,145-byte result means too large.
            body = input.readNBytes(256 * 1024 + 1);
            if (body.length > 256 * 1024) throw new IOException("The update response is too large.");
        } finally { connection.disconnect(); }
        // The current time is passed in so verify() can also run against a fixed clock.
        return verify(body, Instant.now().getEpochSecond());
    }

    public Release verify(byte[] response, long now) throws Exception {
        Map<?, ?> envelope = Json.obj(Json.parse(new String(response, StandardCharsets.UTF_8)));
        // A missing field decodes to an empty array; the empty payload is rejected below, and
        // malformed Base64 makes the decoder throw IllegalArgumentException.
        byte[] payload = Base64.getDecoder().decode(Json.str(envelope.get("payload"), ""));
        byte[] signature = Base64.getDecoder().decode(Json.str(envelope.get("signature"), ""));
        if (payload.length == 0 || payload.length > 128 * 1024)
            throw new IOException("Invalid update metadata.");
        Signature verifier = Signature.getInstance("RSASSA-PSS");
        // SHA-256 digest, MGF1 with SHA-256, a 32-byte salt and trailer field 1; the signer must
        // use the same parameters, or verification fails.
        verifier.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        verifier.initVerify(key);
        verifier.update(payload);
        // The signature covers the raw payload bytes, and it is checked before parsing, so the
        // field checks below only see signed data.
        if (!verifier.verify(signature))
            throw new IOException("This release is not signed with your Astra update key.");

        Map<?, ?> release = Json.obj(Json.parse(new String(payload, StandardCharsets.UTF_8)));
        // The defaults for missing fields are chosen so that each one fails the validity checks
        // below.
        long sequence = Json.lng(release.get("sequence"), -1);
        long expires = Json.lng(release.get("expires"), 0);
        long issued = Json.lng(release.get("issued"), 0);
        long size = Json.lng(release.get("size"), -1);
        String version = Json.str(release.get("version"), "");
        String path = Json.str(release.get("artifact_path"), "");
        String digest = Json.str(release.get("sha256"), "");
        // Time rules: issued may be at most 300 s ahead of now to allow clock skew, expires must
        // not be past, and the lifetime is capped at 31 days (2,678,400 s). For example, issued =
        // now and expires = now + 86,400 passes. The path must be
        // /downloads/<sha256>/RalneRex.exe, which ties the URL to the hash.
        boolean valid = "Astra.Client".equals(release.get("app_id"))
                && Json.integer(release.get("protocol"), 0) == 1
                && "stable".equals(release.get("channel"))
                && sequence >= 1 && expires >= now && issued >= 1
                && expires > issued && issued <= now + 300 && expires - issued <= 31L * 86_400L
                && version.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:[.-][A-Za-z0-9]+)*")
                && digest.matches("[a-f0-9]{64}")
                && size >= 1024 && size <= MAX_EXECUTABLE_SIZE
                && path.equals("/downloads/" + digest + "/RalneRex.exe");
        if (!valid) throw new IOException("The signed release information is invalid or expired.");
        // A valid release that is not newer yields null rather than an error.
        if (sequence <= installedSequence) return null;
        return new Release(version, sequence, path, size, digest, Json.str(release.get("notes"), ""), expires);
    }

    public Path download(Release release, Path directory, LongConsumer progress) throws Exception {
        // These checks are repeated because a Release can go stale between check() and download(),
        // and callers can also construct the record directly.
        if (release.sequence() <= installedSequence
                || release.expires() < Instant.now().getEpochSecond())
            throw new IOException("Check for updates again before downloading.");
        URI origin = normalizeOrigin(server());
        // artifactPath begins with "/", so it resolves to the origin's host; connect() rejects any
        // hop that leaves that origin.
        HttpURLConnection connection = connect(origin.resolve(release.artifactPath()), origin);
        Files.createDirectories(directory);
        // Each download gets a fresh random subdirectory; createDirectory fails if the name
        // already exists.
        Path temporaryDirectory = Files.createDirectory(directory.resolve("release-" + UUID.randomUUID()));
        Path download = temporaryDirectory.resolve("RalneRex.download");
        Path executable = temporaryDirectory.resolve("RalneRex.exe");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0; byte[] buffer = new byte[64 * 1024];
            try (InputStream input = connection.getInputStream();
                 OutputStream output = Files.newOutputStream(download)) {
                for (int read; (read = input.read(buffer)) >= 0;) {
                    // Cancellation is checked once per buffer; checking the interrupt flag does
                    // not clear it.
                    if (Thread.currentThread().isInterrupted())
                        throw new IOException("The update was cancelled.");
                    total += read;
                    // The limit is checked before the bytes are written. For example, with a
                    // signed size of 2,048, a first read of 3,000 bytes aborts before anything
                    // reaches disk.
                    if (total > release.size())
                        throw new IOException("The download exceeds its signed file size.");
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    if (progress != null) progress.accept(total);
                }
            }
            // HexFormat.of() produces lowercase hex, which matches the [a-f0-9]{64} form that
            // verify() requires.
            if (total != release.size() || !HexFormat.of().formatHex(digest.digest()).equals(release.sha256()))
                throw new IOException("The update download is incomplete or its checksum does not match.");
            try (InputStream input = Files.newInputStream(download)) {
                // The first two bytes must be 'M' and 'Z'; a file shorter than two bytes reads -1
                // and fails here.
                if (input.read() != 'M' || input.read() != 'Z')
                    throw new IOException("The update is not a Windows executable.");
            }
            // RalneRex.exe appears only after size, hash and header have all passed.
            atomicMove(download, executable);
            return executable;
        } finally {
            // The partial file is always removed; the directory is removed only when no executable
            // was produced, and by then it is empty.
            connection.disconnect();
            Files.deleteIfExists(download);
            if (!Files.exists(executable)) Files.deleteIfExists(temporaryDirectory);
        }
    }

    /**
     * Makes at most four requests, so at most three redirects are followed. Every hop must be
     * https and have the same raw authority as the origin. It returns the open connection only on
     * HTTP 200, and the caller must disconnect it.
     */
    private static HttpURLConnection connect(URI initial, URI origin) throws IOException {
        URI uri = initial;
        for (int redirects = 0; redirects < 4; redirects++) {
            if (!"https".equals(uri.getScheme()) || !origin.getRawAuthority().equals(uri.getRawAuthority()))
                throw new IOException("The update server redirected to an untrusted address.");
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);
            // Redirects are followed manually, so every hop goes through the origin check at the
            // top of the loop.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "RalneRex/" + NativeDesktop.VERSION);
            // Asks for an unencoded body, so the bytes that download() counts and hashes are the
            // bytes sent.
            connection.setRequestProperty("Accept-Encoding", "identity");
            int code;
            // The status request runs inside the ApiBudget permit, and the status and headers are
            // reported back to ApiBudget.
            try (ApiBudget.Permit ignored = ApiBudget.before(uri)) {
                code = connection.getResponseCode(); ApiBudget.response(uri, code, connection.getHeaderFields());
            } catch (InterruptedException exception) {
                // Restores the interrupt flag so that callers still see the cancellation.
                Thread.currentThread().interrupt();
                connection.disconnect();
                throw new IOException("Update request cancelled", exception);
            }
            if (code == 200) return connection;
            // Location is read before disconnecting, because the header is needed for the next
            // hop.
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (code < 300 || code > 399 || location == null) {
                if (code == 404) throw new IOException("No stable release has been published on this server.");
                if (code == 503) throw new IOException("The update server is undergoing maintenance. Try again later.");
                throw new IOException("The update server returned HTTP " + code + ".");
            }
            // A relative Location is resolved against the current hop, and the next pass validates
            // the result.
            uri = uri.resolve(location);
        }
        throw new IOException("The update server returned too many redirects.");
    }

    /**
     * Falls back to a plain replacing move on file systems that cannot move atomically.
     */
    static void atomicMove(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
