/*
 * Throttles outgoing HTTP requests per bucket, where a bucket is keyed by host plus, for some
 * paths, a path prefix and the request method. A caller gets a Permit from before, which polls
 * until the bucket's rolling one-minute quota, start spacing, parallel cap and cooldown all allow
 * a start, and closes it when done to free the parallel slot. After each reply, response turns
 * 429/503 statuses and rate-limit headers into a cooldown that is saved through LibraryState.
 * status reports the same numbers without reserving anything. All bucket state sits in one static
 * map, and every read or write of it is synchronized on that map; clock and sleeper are static
 * hooks that can be replaced.
 */
package ralnerex;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Centralized remote-service load protection. */
public final class ApiBudget {
    /**
     * waitSeconds is rounded up to whole seconds and is never negative.
     */
    public record Status(String service, int used, int limit, int active, long waitSeconds) {}

    /**
     * Closing a second time does nothing, so each Permit frees at most one parallel slot, and
     * active is clamped at zero.
     */
    public static final class Permit implements AutoCloseable {
        private final String bucketName;
        private boolean closed;
        Permit(String bucketName) { this.bucketName = bucketName; }
        @Override public void close() {
            // Takes the same lock that before, response and status use on the shared map.
            synchronized (buckets) {
                if (closed) return;
                closed = true;
                Bucket bucket = buckets.get(bucketName);
                if (bucket != null) bucket.active = Math.max(0, bucket.active - 1);
                buckets.notifyAll();
            }
        }
    }

    interface Sleeper { void sleep(long milliseconds) throws InterruptedException; }
    /**
     * minute is the most starts allowed in any rolling 60 s, parallel is the most open permits,
     * and spacing is the minimum gap in milliseconds between two starts.
     */
    record Policy(String name, int minute, int parallel, long spacing) {}
    private static final class Bucket {
        /**
         * starts holds the start times of the last minute, oldest first; next is the earliest time
         * for another start, blocked is the end of the cooldown in epoch ms, and failures counts
         * consecutive 429/503 replies, capped at 8.
         */
        final ArrayDeque<Long> starts = new ArrayDeque<>();
        long next, blocked; int active, failures; Policy policy;
        /**
         * Restores a cooldown saved by response, so a block survives a restart. An unreadable
         * value leaves it at zero. The policy here comes from the bucket name alone, and before replaces
         * it on every call.
         */
        Bucket(String bucketName) { this.policy = policy(URI.create("https://" + bucketName + "/")); try { blocked = Long.parseLong(LibraryState.get(key(bucketName), "0")); } catch (Exception ignored) {} }
    }

    /**
     * Insertion order makes status list buckets in the order they were first used.
     */
    private static final Map<String, Bucket> buckets = new LinkedHashMap<>();
    static java.util.function.LongSupplier clock = System::currentTimeMillis;
    static Sleeper sleeper = Thread::sleep;

    /**
     * The first matching rule wins, so order matters: the /v2/images/ check must come before the
     * general launchercontent rule, and the /profile check before the generic minecraftservices
     * one. A host with no rule is labelled with its own name and gets 60 per minute.
     */
    static Policy policy(URI uri) {
        String host = Objects.toString(uri.getHost(), "").toLowerCase(java.util.Locale.ROOT);
        String path = Objects.toString(uri.getPath(), "");
        if (host.equals("api.modrinth.com")) return new Policy("Modrinth", 120, 3, 100);
        if (host.equals("launchercontent.mojang.com") && path.startsWith("/v2/images/"))
            return new Policy("Minecraft artwork", 60, 2, 200);
        if (host.equals("launchercontent.mojang.com")) return new Policy("Minecraft news", 6, 2, 1000);
        if ((host.equals("api.minecraftservices.com") && path.contains("/profile")))
            return new Policy("Minecraft profile", 30, 2, 500);
        if (host.endsWith("minecraftservices.com") || host.endsWith("xboxlive.com")
                || host.endsWith("live.com") || host.endsWith("microsoftonline.com"))
            return new Policy("Microsoft / Minecraft login", 30, 2, 500);
        if (host.equals("textures.minecraft.net")) return new Policy("Skin textures", 120, 3, 150);
        if (host.equals("sessionserver.mojang.com") || host.equals("api.mojang.com"))
            return new Policy("Minecraft profiles", 30, 2, 750);
        if (host.equals("resources.download.minecraft.net")) return new Policy("Minecraft assets", 1200, 4, 20);
        if (host.equals("libraries.minecraft.net") || host.equals("cdn.modrinth.com")
                || host.endsWith("githubusercontent.com") || host.equals("github.com")
                || host.equals("piston-data.mojang.com"))
            return new Policy("Game / mod downloads", 600, 4, 30);
        if (host.equals("api.github.com")) return new Policy("GitHub API", 1, 1, 60_000);
        // These path rules apply to any host not matched above.
        if (path.startsWith("/api/v1/releases/")) return new Policy("Launcher updates", 6, 1, 1000);
        if (path.startsWith("/api/v1/community/")) return new Policy("Community skins", 12, 2, 500);
        return new Policy(host.isEmpty() ? "Network" : host, 60, 3, 150);
    }

    /**
     * Rejects an address with no host, with user info, or with a scheme other than http or https.
     */
    private static String host(URI uri) throws IOException {
        String host = uri.getHost();
        if (host == null || uri.getUserInfo() != null || !Set.of("https", "http").contains(uri.getScheme()))
            throw new IOException("Invalid web service address");
        return host.toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Base64url without padding turns any bucket name into a key made only of letters, digits, '-'
     * and '_'.
     */
    private static String key(String bucketName) {
        return "network.cooldown." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(bucketName.getBytes(StandardCharsets.UTF_8));
    }

    private static String bucket(URI uri, String method) throws IOException {
        return host(uri) + (host(uri).equals("launchercontent.mojang.com")
                && Objects.toString(uri.getPath(), "").startsWith("/v2/images/")
                ? "/v2/images/" : "")
                + (Objects.toString(uri.getPath(), "").startsWith("/api/v1/community/")
                ? "/api/v1/community/" + method.toUpperCase(java.util.Locale.ROOT) : "");
    }

    public static Permit before(URI uri) throws IOException, InterruptedException {
        return before(uri, "GET");
    }

    public static Permit before(URI uri, String method) throws IOException, InterruptedException {
        String bucketName = bucket(uri, method); Policy policy = policy(uri);
        // Community calls keep the limits of their host but get a label that depends on the
        // method.
        if (Objects.toString(uri.getPath(), "").startsWith("/api/v1/community/"))
            policy = new Policy(method.equals("DELETE") ? "Community removal"
                    : method.equals("POST") ? "Community sharing" : "Community skins",
                    policy.minute(), policy.parallel(), policy.spacing());
        long started = clock.getAsLong();
        while (true) {
            // Checked on every round, so cancelling the thread ends the wait within one sleep.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException("Network request cancelled");
            long wait;
            synchronized (buckets) {
                // Once there are more than 512 buckets and a new one is needed, only idle buckets
                // are evicted: those with no open permit, no running cooldown and no start in the
                // last minute.
                if (buckets.size() > 512 && !buckets.containsKey(bucketName)) buckets.entrySet().removeIf(entry ->
                    entry.getValue().active == 0 && entry.getValue().blocked < clock.getAsLong()
                    && (entry.getValue().starts.isEmpty()
                        || entry.getValue().starts.peekLast() < clock.getAsLong() - 60_000));
                // The policy is replaced on every call, because the Bucket constructor can only
                // derive one from the name.
                Bucket bucket = buckets.computeIfAbsent(bucketName, Bucket::new); bucket.policy = policy;
                long now = clock.getAsLong();
                // Drops starts older than 60 s, which keeps the window rolling.
                while (!bucket.starts.isEmpty() && bucket.starts.peekFirst() <= now - 60_000)
                    bucket.starts.removeFirst();
                // Gentle mode halves the quota: 6 becomes 3, and 1 stays 1.
                int limit = LibraryState.get("network.mode", "standard").equals("gentle")
                        ? Math.max(1, policy.minute() / 2) : policy.minute();
                wait = Math.max(bucket.blocked - now, bucket.next - now);
                // When the window is full, the wait lasts until the oldest start ages out. For
                // example, with the oldest start at 1 000 and now at 30 000, the wait is 31 000.
                if (bucket.starts.size() >= limit)
                    wait = Math.max(wait, bucket.starts.peekFirst() + 60_000 - now);
                // A full parallel cap has no known end, so the loop simply retries after 100 ms.
                if (bucket.active >= policy.parallel()) wait = Math.max(wait, 100);
                if (wait <= 0) {
                    // The start is recorded while the lock is held, so the next caller sees it at
                    // once.
                    bucket.starts.addLast(now); bucket.next = now + policy.spacing(); bucket.active++;
                    return new Permit(bucketName);
                }
                // Gives up on a cooldown with more than 15 s left, on any wait over 65 s, or after
                // 65 s of waiting in total. The message rounds up, so a wait of 1 500 ms shows as
                // 2 s.
                if (bucket.blocked - now > 15_000 || wait > 65_000 || now - started > 65_000)
                    throw new IOException(policy.name() + ": request limit reached. Try again in "
                            + Math.max(1, (wait + 999) / 1000) + " s.");
            }
            // Sleeps outside the lock, for at most 100 ms, so permits can be closed meanwhile and
            // the state is checked again soon.
            sleeper.sleep(Math.max(1, Math.min(wait, 100)));
        }
    }

    public static void response(URI uri, int status, Map<String, List<String>> headers) { response(uri, "GET", status, headers); }
    /**
     * Every exception is swallowed, so a bad address or header never fails the caller's request.
     */
    public static void response(URI uri, String method, int status, Map<String, List<String>> headers) {
        try {
            String bucketName = bucket(uri, method); long now = clock.getAsLong(), wait = 0;
            if (status == 429 || status == 503) {
                String value = header(headers, "Retry-After");
                // A Retry-After given in seconds is clamped to 1..86 400, so "120" means now + 120
                // 000 ms; otherwise the value is parsed as an RFC 1123 date.
                if (!value.isBlank()) try { wait = now + Math.min(86_400, Math.max(1, Long.parseLong(value))) * 1000; }
                catch (NumberFormatException e) { try { wait = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli(); } catch (Exception ignored) {} }
            }
            // X-Ratelimit-Reset is read as seconds from now, clamped the same way, and the later
            // of the two waits is kept.
            if (header(headers, "X-Ratelimit-Remaining").equals("0")) try { wait = Math.max(wait, now + Math.min(86_400, Math.max(1, Long.parseLong(header(headers, "X-Ratelimit-Reset")))) * 1000); } catch (Exception ignored) {}
            synchronized (buckets) {
                Bucket bucket = buckets.computeIfAbsent(bucketName, Bucket::new);
                // With no usable header, the backoff is 5 s shifted by failures: 1 gives 10 s, 5
                // gives 160 s, and 6 or more gives 5 << 6 = 320 s, capped at 300 s. A 2xx or 3xx
                // resets the count; other statuses leave it alone.
                if (status == 429 || status == 503) { bucket.failures = Math.min(8, bucket.failures + 1); if (wait <= now) wait = now + Math.min(300, 5L << bucket.failures) * 1000; } else if (status >= 200 && status < 400) bucket.failures = 0;
                // The cooldown only ever grows, is capped at 24 h ahead, and is saved so the
                // Bucket constructor can restore it.
                if (wait > now) { bucket.blocked = Math.max(bucket.blocked, Math.min(now + 86_400_000L, wait)); LibraryState.set(key(bucketName), Long.toString(bucket.blocked)); }
            }
        } catch (Exception ignored) {}
    }
    /**
     * Matches the header name without regard to case and returns the first value, or "" when there
     * is none.
     */
    private static String header(Map<String, List<String>> headers, String name) {
        for (var entry : headers.entrySet()) if (name.equalsIgnoreCase(entry.getKey()) && entry.getValue() != null && !entry.getValue().isEmpty()) return entry.getValue().get(0);
        return "";
    }
    /**
     * Also prunes expired starts. The wait is rounded up, so 1 ms reports as 1 s.
     */
    public static List<Status> status() {
        List<Status> rows = new ArrayList<>();
        synchronized (buckets) { long now = clock.getAsLong();
            for (var entry : buckets.entrySet()) { Bucket bucket = entry.getValue();
                while (!bucket.starts.isEmpty() && bucket.starts.peekFirst() <= now - 60_000) bucket.starts.removeFirst();
                Policy policy = bucket.policy;
                int limit = LibraryState.get("network.mode", "standard").equals("gentle") ? Math.max(1, policy.minute() / 2) : policy.minute();
                long wait = Math.max(bucket.blocked - now, bucket.next - now);
                if (bucket.starts.size() >= limit) wait = Math.max(wait, bucket.starts.peekFirst() + 60_000 - now);
                rows.add(new Status(policy.name(), bucket.starts.size(), limit, bucket.active, Math.max(0, (wait + 999) / 1000)));
            }
        }
        return rows;
    }
    private ApiBudget() {}
}
