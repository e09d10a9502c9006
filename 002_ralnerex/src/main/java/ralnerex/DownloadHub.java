/*
 * Tracks each content download as a Task in a shared list and runs the transfer on the caller's
 * thread, with at most three running at once through a fair semaphore. transfer() takes a slot,
 * follows redirects by hand, streams the body to a temporary file while pacing to a global KiB/s
 * limit kept in LibraryState, checks the length and any given SHA-1 or SHA-512, then moves the
 * file into place. Task fields are volatile so other threads can watch progress, and cancel()
 * interrupts the worker thread recorded in the task. The class lock guards the task list and the
 * pacing schedule.
 */
package ralnerex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/** Runs content downloads with bounded concurrency and checksum verification. */
public final class DownloadHub {
    public static final class Task {
        /**
         * done counts bytes received so far; total is -1 when the size is unknown; started is the
         * System.nanoTime() value at which downloading began, and 0 before that.
         */
        public final String name; public volatile long done, total = -1, started; public volatile String state = "Queued"; public volatile boolean cancelled; private volatile Thread worker;
        Task(Path file) { name = file.getFileName().toString(); }
        /**
         * Average bytes per second over the whole transfer; the .001 floor avoids dividing by zero
         * right after the start. For example, 5,000,000 bytes after 2 s gives 2,500,000 B/s.
         */
        public double speed() { return started == 0 ? 0 : done / Math.max(.001, (System.nanoTime() - started) / 1e9); }
        /**
         * Whole seconds left, rounded up, or -1 when the total is unknown or no speed is known
         * yet. For example, 5,000,000 bytes left at 2,500,000 B/s gives 2.
         */
        public long remaining() { double s = speed(); return total > done && s > 0 ? (long) Math.ceil((total - done) / s) : -1; }
        /**
         * Finished tasks ignore cancel. The interrupt wakes a worker blocked on a slot, a read, or
         * the pacing sleep. A task that still completes clears that interrupt before its thread
         * moves on.
         */
        public void cancel() { if (Set.of("Complete", "Failed", "Cancelled").contains(state)) return; cancelled = true; synchronized (this) { Thread t = worker; if (t != null) t.interrupt(); } }
    }
    /**
     * Guarded by DownloadHub.class; tasks() hands out a copy, so callers never iterate the live
     * list.
     */
    private static final List<Task> TASKS = new ArrayList<>();
    /**
     * Three permits, fair, so waiting downloads start in the order they asked.
     */
    private static final Semaphore SLOTS = new Semaphore(3, true);
    /**
     * Automatic redirects are off because transfer() follows them itself and checks each hop.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).followRedirects(HttpClient.Redirect.NEVER).build();
    /**
     * limit is -1 until first read from LibraryState, and 0 means unlimited. availableAt is the
     * nanoTime by which the bytes already sent are paid for.
     */
    private static volatile long limit = -1; private static long availableAt;
    private DownloadHub() {}
    public static synchronized List<Task> tasks() { return List.copyOf(TASKS); }
    /**
     * Negative stored values clamp to 0, and a non-numeric value becomes 0, which means unlimited.
     */
    public static long limit() { if (limit < 0) try { limit = Math.max(0, Long.parseLong(LibraryState.get("downloads.kib", "0"))); } catch (NumberFormatException e) { limit = 0; } return limit; }
    /**
     * Accepts 0 to 1,048,576 KiB/s. The value is persisted before it takes effect, and resetting
     * availableAt drops any delay built up at the old rate.
     */
    public static void limit(long kib) throws IOException { if (kib < 0 || kib > 1_048_576) throw new IOException("Limit must be 0–1048576 KiB/s"); LibraryState.set("downloads.kib", Long.toString(kib)); synchronized (DownloadHub.class) { limit = kib; availableAt = 0; } }
    public static synchronized void clearFinished() { TASKS.removeIf(t -> Set.of("Complete", "Failed", "Cancelled").contains(t.state)); }
    private static void pace(int count) throws InterruptedException {
        long wait; long snapshot;
        // Each chunk pushes the schedule forward by count / bps seconds, starting from now when
        // the schedule is idle, so idle time builds up no credit. For example, at 1024 KiB/s
        // (1,048,576 B/s), a 65,536-byte chunk adds 62.5 ms.
        synchronized (DownloadHub.class) { snapshot = limit(); long bps = snapshot * 1024; if (bps == 0) return; long now = System.nanoTime(); availableAt = Math.max(now, availableAt) + (long) (count * 1e9 / bps); wait = availableAt - now; }
        // Sleeps in slices of at most 100 ms and returns early when the limit changes, so a new
        // rate applies at once.
        while (wait > 0) { long slice = Math.min(wait, 100_000_000); TimeUnit.NANOSECONDS.sleep(slice); if (limit() != snapshot) return; wait -= slice; }
    }
    /** Downloads a file, checking its SHA-1 when one is given. */
    public static void download(HttpUtil http, String url, Path target, String sha1, java.util.function.BiConsumer<Long,Long> progress) throws IOException, InterruptedException {
        // No declared size is passed, so only Content-Length, when present, bounds the length
        // check, and the host check does not run.
        transfer(url, target, sha1, null, -1, progress, false);
    }

    /**
     * Enforces a non-negative declared size and restricts every hop to allowed() hosts; sha512 is
     * compared whenever it is non-null.
     */
    public static void verified(String url, Path target, String sha1, String sha512, long size) throws IOException, InterruptedException { transfer(url, target, sha1, sha512, size, null, true); }

    static void allowed(URI uri) throws IOException {
        if (loopback(uri)) return;
        Set<String> hosts = Set.of("cdn.modrinth.com", "github.com", "raw.githubusercontent.com", "objects.githubusercontent.com", "release-assets.githubusercontent.com", "gitlab.com");
        // Outside the loopback case, a URI must use https, name one of the fixed hosts, carry no
        // user info, and use the default port or 443.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || !hosts.contains(uri.getHost().toLowerCase(Locale.ROOT))
                || uri.getUserInfo() != null || uri.getPort() != -1 && uri.getPort() != 443)
            throw new IOException("Unsupported content download host: " + Objects.toString(uri.getHost(), "invalid URL"));
    }

    static boolean loopback(URI uri) { return loopback(uri, "astra.modrinth.api"); }

    /** True when the property names a http://127.0.0.1:PORT stand-in and uri lies under that origin. */
    static boolean loopback(URI uri, String property) {
        String override = System.getProperty(property, "");
        return override.startsWith("http://127.0.0.1:") && uri.toString().startsWith(override.substring(0, override.indexOf('/', 7) > 0 ? override.indexOf('/', 7) : override.length()) + "/");
    }

    private static void transfer(String url, Path target, String sha1, String sha512, long declaredSize, java.util.function.BiConsumer<Long,Long> progress, boolean unknownOrigin) throws IOException, InterruptedException {
        // The task is listed before waiting for a slot, so it shows as Queued, and finished tasks
        // are pruned once the list passes 500 entries. worker is set before acquire(), so cancel()
        // can interrupt a thread blocked on a slot.
        Task task = new Task(target); synchronized (DownloadHub.class) { if (TASKS.size() > 500) clearFinished(); TASKS.add(task); } task.worker = Thread.currentThread(); boolean acquired = false; Path temporary = null; InputStream input = null;
        try {
            // The flag check catches a cancel that arrived before this thread was recorded as the
            // worker, which no interrupt reached.
            SLOTS.acquire(); acquired = true; if (task.cancelled) throw new InterruptedException("Cancelled"); task.state = "Downloading"; task.started = System.nanoTime();
            URI uri = URI.create(url); HttpResponse<InputStream> response; int code; for (int redirects = 0;; redirects++) {
                if (unknownOrigin) allowed(uri);
                response = LimitedHttp.send(CLIENT, HttpRequest.newBuilder(uri).timeout(Duration.ofMinutes(10)).header("User-Agent", "RalneRex/0.9.0 (https://updates.example)").GET().build(), HttpResponse.BodyHandlers.ofInputStream());
                // The redirect body is closed to free the connection. Redirects 0 to 4 are
                // followed, so a sixth redirect response throws.
                code = response.statusCode(); if (!Set.of(301,302,303,307,308).contains(code)) break; response.body().close(); if (redirects >= 5) throw new IOException("Too many redirects");
                // An https hop may not lead to a non-https one; other hosts are limited only by
                // allowed(), and only when unknownOrigin is set.
                URI next = uri.resolve(response.headers().firstValue("Location").orElseThrow(() -> new IOException("Missing redirect location"))); if ("https".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(next.getScheme())) throw new IOException("Insecure redirect"); uri = next;
            }
            // The declared size takes precedence over Content-Length for progress. The part file
            // is created in the target's own directory, so the final move stays on one file
            // system.
            if (code / 100 != 2) { response.body().close(); throw new IOException("Download returned HTTP " + code); } input = response.body(); long remote = response.headers().firstValueAsLong("Content-Length").orElse(-1); task.total = declaredSize >= 0 ? declaredSize : remote; Path parent = target.toAbsolutePath().getParent(); Files.createDirectories(parent); temporary = Files.createTempFile(parent, ".astra-download-", ".part");
            // The size check runs before the write, so no byte beyond the declared size reaches
            // disk; pacing runs after each write.
            try (OutputStream out = Files.newOutputStream(temporary)) { byte[] buffer = new byte[65536]; for (int count; (count = input.read(buffer)) != -1;) { if (Thread.currentThread().isInterrupted() || task.cancelled) throw new InterruptedException("Download cancelled"); task.done += count; if (declaredSize >= 0 && task.done > declaredSize) throw new IOException("Download exceeds declared size"); out.write(buffer, 0, count); pace(count); if (progress != null) progress.accept(task.done, task.total); } }
            // When known, both the declared size and Content-Length must equal the bytes received.
            if ((declaredSize >= 0 && task.done != declaredSize) || (remote >= 0 && task.done != remote)) throw new IOException("Incomplete download: " + task.name);
            // A blank SHA-1 skips the check; hashes are taken from the finished part file, and the
            // comparison ignores case.
            if (sha1 != null && !sha1.isBlank() && !sha1.equalsIgnoreCase(HttpUtil.digest(temporary, "SHA-1"))) throw new IOException("SHA-1 mismatch: " + task.name);
            if (sha512 != null && !sha512.equalsIgnoreCase(HttpUtil.digest(temporary, "SHA-512"))) throw new IOException("SHA-512 mismatch: " + task.name);
            // temporary is cleared so cleanup does not delete the moved file. On error, the catch
            // marks the task Cancelled if it was cancelled or interrupted, otherwise Failed.
            // finally clears worker under the task lock, so cancel() cannot interrupt later, and
            // drops any interrupt left by a cancel that raced completion. It then closes the body,
            // deletes a leftover part file and releases the slot only if one was taken.
            LibraryFiles.move(temporary, target); temporary = null; task.state = "Complete";
        } catch (IOException | InterruptedException | RuntimeException e) { task.state = task.cancelled || e instanceof InterruptedException ? "Cancelled" : "Failed"; throw e; }
        finally { synchronized (task) { task.worker = null; if (task.cancelled && "Complete".equals(task.state)) Thread.interrupted(); } try { if (input != null) try { input.close(); } catch (IOException ignored) {} if (temporary != null) Files.deleteIfExists(temporary); } finally { if (acquired) SLOTS.release(); } }
    }
}
