/*
 * Fetches catalog artwork over HTTPS from an allowlist of hosts, caches raw bytes in memory and on
 * disk and decoded previews in memory, and paints them in Swing cells and panels. request and
 * original call load, which joins any running job for the same key. It gets bytes through bytes(),
 * which tries the memory cache, then a disk copy younger than seven days, then the transport.
 * Decoding then runs on a four-thread priority pool, at most two decodes at once, and finish
 * records the result. One lock guards every shared map, and a failure is remembered with its time
 * so repeats within a minute fail at once until retry clears it. Picture and Row paint from peek
 * and fall back to text while a request runs, repainting on the event dispatch thread when it
 * ends.
 */
package ralnerex;

import com.twelvemonkeys.imageio.plugins.webp.WebPImageReaderSpi;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.spi.IIORegistry;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

/** Bounded loader, cache and painter for catalog artwork from a fixed set of hosts. */
public final class CatalogMedia {
    /**
     * bytes() fetches through this static field, so assigning another Transport replaces the
     * network path for every later download.
     */
    interface Transport { byte[] get(URI uri) throws Exception; }
    /**
     * download opens every hop, redirects included, through this field, so replacing it changes
     * how each connection is made.
     */
    interface Connections { HttpURLConnection open(URI uri) throws Exception; }
    static Transport transport = CatalogMedia::download;
    static Connections connections = uri -> (HttpURLConnection) uri.toURL().openConnection();

    /**
     * The 4 MiB cap is checked against the declared length, the bytes read from the stream, disk
     * copies and decoder input.
     */
    static final int MAX_BYTES = 4_194_304;
    private CatalogMedia() {}

    /**
     * The priority queue runs the smallest Task first, so priority -10 (full originals) runs
     * before 0 (small icons) and 0 before 1. Equal priorities fall back to the submission
     * sequence, which keeps them first in, first out.
     */
    private record Task(int priority, long order, Runnable work) implements Runnable, Comparable<Task> {
        @Override public void run() { work.run(); }
        @Override public int compareTo(Task other) {
            int result = Integer.compare(priority, other.priority);
            return result != 0 ? result : Long.compare(order, other.order);
        }
    }

    /**
     * Guards images, rawCache, rawJobs, jobs, failed and skipDisk; every read or write of those
     * maps happens inside this monitor.
     */
    private static final Object lock = new Object();
    /**
     * Access-ordered maps put the least recently used entry first, so the eviction loops drop from
     * the front; even a get through peek refreshes an entry's place.
     */
    private static final Map<String, BufferedImage> images = new LinkedHashMap<>(32, 0.75f, true);
    private static final Map<String, byte[]> rawCache = new LinkedHashMap<>(8, 0.75f, true);
    /**
     * One entry per URL being fetched, so concurrent requests for the same bytes share one
     * download.
     */
    private static final Map<String, CompletableFuture<byte[]>> rawJobs = new HashMap<>();
    /**
     * Keyed by "preview|" or "original|" plus the URL, so a full-size and a preview decode of one
     * address never share a future.
     */
    private static final Map<String, CompletableFuture<BufferedImage>> jobs = new HashMap<>();
    private record Failure(String message, long at) {}
    /**
     * Insertion-ordered, so when 200 failures are held the first one recorded is the first
     * removed.
     */
    private static final Map<String, Failure> failed = new LinkedHashMap<>();
    /**
     * URLs whose next byte fetch must bypass the disk copy; the worker consumes the mark once.
     */
    private static final Set<String> skipDisk = new HashSet<>();
    private static final AtomicLong order = new AtomicLong();
    private static final AtomicInteger writes = new AtomicInteger();
    /**
     * Caps concurrent decodes at two, bounding the memory that decoded pixels take even though
     * four workers run.
     */
    private static final Semaphore decoding = new Semaphore(2);
    /**
     * Core and maximum are both four and the queue is unbounded, so tasks wait in priority order
     * instead of adding threads; daemon threads do not keep the JVM alive.
     */
    private static final ThreadPoolExecutor workers = new ThreadPoolExecutor(
            4, 4, 20L, TimeUnit.SECONDS, new PriorityBlockingQueue<>(), runnable -> {
                Thread thread = new Thread(runnable, "astra-artwork");
                thread.setDaemon(true);
                return thread;
            });
    private static volatile boolean readersReady;

    private static void execute(int priority, Runnable work) {
        workers.execute(new Task(priority, order.incrementAndGet(), work));
    }
    /**
     * Rewrites a page address whose path is 5 to 12 letters or digits plus a png, jpg, jpeg, gif
     * or webp extension (any case) to the same path on the direct image host. Any other scheme,
     * host, port, user info, query or fragment returns the URI unchanged.
     */
    static URI imageAddress(URI uri) {
        if (!"https".equals(uri.getScheme()) || !Set.of("imgur.com", "www.imgur.com").contains(uri.getHost())
                || uri.getUserInfo() != null
                || (uri.getPort() != -1 && uri.getPort() != 443) || uri.getQuery() != null
                || uri.getFragment() != null || !uri.getPath().matches("/[A-Za-z0-9]{5,12}\\.(?i:png|jpe?g|gif|webp)"))
            return uri;
        return URI.create("https://i.imgur.com" + uri.getPath());
    }

    /**
     * Loopback addresses pass first. Otherwise it needs https, no user info, the default or 443
     * port and an exact host match, so subdomains of listed hosts fail. A null or unparsable
     * address throws inside the try and yields false.
     */
    static boolean allowed(String address) {
        try {
            URI uri = URI.create(address);
            if (DownloadHub.loopback(uri) || DownloadHub.loopback(uri, "astra.news.server")) return true;
            if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)) return false;
            String host = uri.getHost();
            return Set.of("cdn.modrinth.com", "launchercontent.mojang.com", "www.minecraft.net",
                    "minecraft.net", "i.ibb.co", "i.imgur.com", "img.youtube.com", "raw.githubusercontent.com",
                    "user-images.githubusercontent.com", "private-user-images.githubusercontent.com",
                    "github.com", "objects.githubusercontent.com", "media.githubusercontent.com")
                    .contains(host);
        } catch (Exception exception) { return false; }
    }

    /**
     * Redirects are followed by hand so every hop is checked against allowed before a connection
     * is opened.
     */
    static byte[] download(URI start) throws Exception {
        URI uri = start;
        for (int redirect = 0; redirect < 4; redirect++) {
            if (!allowed(uri.toString())) throw new IOException("Untrusted artwork address");
            HttpURLConnection connection = connections.open(uri);
            // Automatic redirects are off, or the connection could reach a host that was never
            // checked.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(9000);
            connection.setRequestProperty("User-Agent", "RalneRex/0.9.10 (Minecraft launcher)");
            connection.setRequestProperty("Accept", "image/png,image/jpeg,image/webp,image/gif,*/*;q=0.5");
            // The budget permit is held while the status and headers are read, and the status code
            // and header map are passed to ApiBudget.response before any branching.
            try (ApiBudget.Permit permit = ApiBudget.before(uri))
            { int code = connection.getResponseCode(); ApiBudget.response(uri, code, connection.getHeaderFields()); if (code / 100 == 3) {
                String location = connection.getHeaderField("Location");
                if (location == null) throw new IOException("Invalid artwork redirect");
                // Location is resolved against the current address, so relative redirects work.
                // The loop allows four requests, so three redirects are followed and a fourth fails.
                uri = uri.resolve(location); continue; }
                // Any status outside 2xx and 3xx ends the download with an error.
                if (code / 100 != 2) throw new IOException("Image service returned HTTP " + code);
                // An unknown length is reported as -1 and passes here; the bounded read below
                // still catches an oversized body.
                if (connection.getContentLengthLong() > MAX_BYTES) throw new IOException("Image exceeds 4 MiB");
                try (InputStream input = connection.getInputStream()) {
                    // Reading one byte past the cap tells exactly 4 MiB (accepted) apart from
                    // anything larger (rejected) without reading the whole body.
                    byte[] data = input.readNBytes(MAX_BYTES + 1);
                    if (data.length > MAX_BYTES) throw new IOException("Image exceeds 4 MiB");
                    return data;
                }
            } finally { connection.disconnect(); }
        }
        throw new IOException("Too many artwork redirects");
    }

    /**
     * Runs its body once per process; the volatile flag lets later calls return early. Registering
     * the WebP reader lets ImageIO decode webp artwork alongside its built-in formats.
     */
    private static synchronized void registerReaders() {
        if (readersReady) return;
        ImageIO.setUseCache(false);
        IIORegistry.getDefaultInstance()
                .registerServiceProvider(new WebPImageReaderSpi());
        readersReady = true;
    }

    static BufferedImage decode(byte[] bytes) throws Exception { return decode(bytes, false); }
    /**
     * Dimensions come from the header before any pixels are read. Previews are subsampled to fit
     * roughly 960 by 640, while full mode reads every pixel.
     */
    static BufferedImage decode(byte[] bytes, boolean full) throws Exception {
        if (bytes.length > MAX_BYTES) throw new IOException("Image exceeds 4 MiB");
        registerReaders();
        // Acquired before the try so release only runs after a successful acquire; an interrupt
        // while waiting propagates as an exception.
        decoding.acquire();
        try (MemoryCacheImageInputStream stream = new MemoryCacheImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            if (!readers.hasNext()) throw new IOException("Unsupported image format");
            ImageReader reader = readers.next();
            try {
                // Metadata is ignored, since only pixels are read.
                reader.setInput(stream, false, true);
                int width = reader.getWidth(0), height = reader.getHeight(0);
                // 8192 by 8192 is rejected as over 16 million pixels, while 4000 by 4000 is
                // exactly 16,000,000 and is accepted.
                if (width < 1 || height < 1 || width > 8192 || height > 8192
                        || (long) width * height > 16_000_000L)
                    throw new IOException("Image dimensions exceed 16 megapixels");
                ImageReadParam parameters = reader.getDefaultReadParam();
                // For 3000 by 1000, the ratios are 3.125 and 1.5625, the larger rounds up to 4,
                // and every fourth pixel gives 750 by 250; an 800 by 600 image keeps step 1.
                int step = full ? 1 : Math.max(1, (int) Math.ceil(Math.max(width / 960d, height / 640d)));
                parameters.setSourceSubsampling(step, step, 0, 0);
                return reader.read(0, parameters);
            } finally { reader.dispose(); }
        } finally { decoding.release(); }
    }

    /**
     * Returns only a cached preview or null, never a full original, and refreshes that entry's
     * recency.
     */
    static BufferedImage peek(String url) { synchronized (lock) { return images.get(url); } }
    static String error(String url) { synchronized (lock) { Failure result = failed.get(url);
        return result == null ? "" : result.message(); } }
    /**
     * True while a recorded failure is under 60 seconds old; load and Row use it to avoid
     * requesting again.
     */
    static boolean cooling(String url) { synchronized (lock) { Failure result = failed.get(url);
        return result != null && System.currentTimeMillis() - result.at() < 60_000L; } }
    /**
     * Only acts on a recorded failure: it drops the raw bytes and marks the URL so the next fetch
     * downloads afresh instead of reusing the disk copy.
     */
    static void retry(String url) { synchronized (lock) { if (failed.remove(url) != null)
        { rawCache.remove(url); skipDisk.add(url); } } }

    /**
     * The name is the 64-character hex SHA-256 of the URL, with the .image suffix that trimDisk
     * looks for.
     */
    private static Path disk(String url) throws Exception {
        String name = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(url.getBytes(StandardCharsets.UTF_8)));
        return new AppPaths().root().resolve("cache/artwork").resolve(name + ".image");
    }

    /**
     * Order of lookups: memory cache, then a running job, then a capacity check, then a new worker
     * job.
     */
    private static CompletableFuture<byte[]> bytes(String url, int priority) {
        synchronized (lock) {
            byte[] cached = rawCache.get(url);
            if (cached != null) return CompletableFuture.completedFuture(cached);
            if (rawJobs.containsKey(url)) {
                CompletableFuture<byte[]> shared = rawJobs.get(url);
                // A failed shared future is dropped so a new attempt can start; one still running
                // is joined.
                if (!shared.isCompletedExceptionally()) return shared;
                rawJobs.remove(url);
            }
            // With 64 downloads in flight a new URL fails and is recorded, so cooling blocks it
            // for the next minute.
            if (rawJobs.size() >= 64) {
                failed.put(url, new Failure("Image queue busy. Try again shortly.",
                        System.currentTimeMillis()));
                return CompletableFuture.failedFuture(new IOException("Image queue busy. Try again shortly."));
            }
            CompletableFuture<byte[]> future = new CompletableFuture<>();
            rawJobs.put(url, future);
            // The final step removes the map entry only if it still maps to this future, so it
            // cannot remove a newer job for the same URL.
            execute(priority, () -> {
                try {
                    boolean purged;
                    // Consuming the mark under the lock means only one fetch skips the disk copy
                    // per retry.
                    synchronized (lock) { purged = skipDisk.remove(url); }
                    byte[] data = null;
                    // A disk copy is used only if it is a regular file (not a symbolic link),
                    // within the cap, modified within seven days and at least 16 bytes; any error
                    // falls back to downloading.
                    try { if (!purged) { Path file = disk(url);
                        if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                                && Files.size(file) <= MAX_BYTES
                                && System.currentTimeMillis() - Files.getLastModifiedTime(file).toMillis()
                                < 604_800_000L) { data = Files.readAllBytes(file);
                            if (data.length < 16) data = null; } } }
                    catch (Exception ignored) {}
                    boolean downloaded = data == null;
                    if (downloaded) data = transport.get(URI.create(url));
                    if (data.length > MAX_BYTES) throw new IOException("Image exceeds 4 MiB");
                    synchronized (lock) {
                        rawCache.put(url, data);
                        // The new entry is the most recent, so eviction from the front removes
                        // older entries until at most 8 remain and their total is 16 MiB or less.
                        long total = rawCache.values().stream().mapToLong(b -> b.length).sum();
                        var iterator = rawCache.entrySet().iterator();
                        while ((rawCache.size() > 8 || total > 16_777_216L) && iterator.hasNext()) {
                            total -= iterator.next().getValue().length; iterator.remove(); }
                    }
                    // Waiters are completed before the disk write, so callers do not wait for file
                    // input and output.
                    future.complete(data);
                    if (downloaded) try {
                        Path file = disk(url); Files.createDirectories(file.getParent());
                        // Writing a temporary file in the same directory and moving it keeps
                        // readers from seeing a partial file; the final delete removes the
                        // temporary file if the move fails.
                        Path temporary = Files.createTempFile(file.getParent(), "art-", ".tmp");
                        try { Files.write(temporary, data); LibraryFiles.move(temporary, file); }
                        finally { Files.deleteIfExists(temporary); }
                        // The counter starts at 1, so trimming runs on the 1st, 33rd, 65th and
                        // later writes.
                        if (writes.incrementAndGet() % 32 == 1) trimDisk(file.getParent());
                    } catch (Exception ignored) {}
                } catch (Exception exception) { future.completeExceptionally(exception); }
                finally { synchronized (lock) { rawJobs.remove(url, future); } }
            });
            return future;
        }
    }

    /**
     * Previews are checked against cache and cooldown first; full-size requests skip the preview
     * cache and are never stored.
     */
    private static CompletableFuture<BufferedImage> load(String url, boolean full, int priority) {
        if (!allowed(url)) return CompletableFuture.failedFuture(new IOException("Image address is not supported"));
        synchronized (lock) {
            if (!full && images.containsKey(url)) return CompletableFuture.completedFuture(images.get(url));
            // cooling and error take the same lock again, which Java monitors allow from the
            // owning thread.
            if (cooling(url)) return CompletableFuture.failedFuture(new IOException(error(url)));
            String key = (full ? "original|" : "preview|") + url;
            if (jobs.containsKey(key)) return jobs.get(key);
            // With 96 decode jobs held, a new request fails and is recorded, just as the byte
            // queue does at 64.
            if (jobs.size() >= 96) {
                failed.put(url, new Failure("Image queue busy. Try again shortly.",
                        System.currentTimeMillis()));
                return CompletableFuture.failedFuture(new IOException("Image queue busy. Try again shortly."));
            }
            CompletableFuture<BufferedImage> future = new CompletableFuture<>();
            jobs.put(key, future);
            // The callback runs on whichever thread completed the bytes. Decoding is queued at
            // priority min(priority, 0), so a priority-1 request decodes at 0 ahead of waiting
            // downloads, while -10 stays -10.
            bytes(url, priority).whenComplete((data, exception) -> {
                if (exception != null) finish(key, url, full, future, null, exception);
                else execute(Math.min(priority, 0), () -> {
                    try { finish(key, url, full, future, decode(data, full), null); }
                    catch (Exception decodeFailure) {
                        // Bad bytes are removed from memory and the disk copy is skipped, so the
                        // next attempt downloads again.
                        synchronized (lock) { rawCache.remove(url); skipDisk.add(url); }
                        finish(key, url, full, future, null, decodeFailure);
                    } }); });
            return future;
        }
    }

    /**
     * Success clears the URL's failure and, for previews, caches the image, evicting the least
     * recently used until at most 80 remain and their total is 16 million pixels or less.
     */
    private static void finish(String key, String url, boolean full, CompletableFuture<BufferedImage> future,
                               BufferedImage image, Throwable exception) {
        synchronized (lock) {
            jobs.remove(key);
            if (exception == null) { failed.remove(url);
                if (!full) { images.put(url, image); long pixels = images.values().stream()
                        .mapToLong(value -> (long) value.getWidth() * value.getHeight()).sum();
                    var iterator = images.entrySet().iterator(); while ((images.size() > 80
                            || pixels > 16_000_000L) && iterator.hasNext()) { BufferedImage value = iterator.next().getValue();
                        pixels -= (long) value.getWidth() * value.getHeight(); iterator.remove(); } } }
            else { if (failed.size() >= 200) failed.remove(failed.keySet().iterator().next());
                // Putting an existing key keeps its original place in insertion order, so the
                // oldest-first removal still follows first-failure order.
                failed.put(url, new Failure(LibraryUi.message(exception), System.currentTimeMillis())); }
        }
        // Completing outside the lock keeps callbacks from running while the maps are held.
        if (exception == null) future.complete(image); else { future.completeExceptionally(exception); log(url, exception); }
    }

    static void request(String url, Consumer<BufferedImage> update) { request(url, 1, update); }
    /**
     * A null or blank URL returns without ever calling update; otherwise update runs on the event
     * dispatch thread with the image, or null on any failure.
     */
    static void request(String url, int priority, Consumer<BufferedImage> update) {
        if (url == null || url.isBlank()) return;
        load(url, false, priority).whenComplete((image, exception) -> onEdt(() -> update.accept(image)));
    }
    static void original(String url, Consumer<BufferedImage> update) {
        // Full-resolution loads run at priority -10, ahead of all previews, and their result is
        // never cached.
        load(url, true, -10).whenComplete((image, exception) -> onEdt(() -> update.accept(image)));
    }
    /**
     * Runs inline when already on the event dispatch thread, so a cached result updates the caller
     * immediately.
     */
    private static void onEdt(Runnable work) { if (SwingUtilities.isEventDispatchThread()) work.run();
        else SwingUtilities.invokeLater(work); }

    /**
     * The log is emptied once it passes 128 KiB. Each line holds the time, only the URL host and a
     * redacted message, and any error while logging is ignored.
     */
    private static void log(String url, Throwable exception) {
        try { Path log = new AppPaths().root().resolve("logs/artwork.log"); Files.createDirectories(log.getParent());
            if (Files.exists(log) && Files.size(log) > 128L * 1024) Files.writeString(log, "");
            Files.writeString(log, Instant.now() + " " + URI.create(url).getHost() + ": "
                    + CrashSupport.redact(LibraryUi.message(exception)) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND); }
        catch (Exception ignored) {}
    }

    /**
     * Keeps the 128 most recently modified .image files. A file whose time cannot be read sorts as
     * 0 and is deleted first; with 128 or fewer files nothing is deleted.
     */
    private static void trimDisk(Path directory) {
        try (var files = Files.list(directory)) {
            List<Path> cached = files.filter(path -> path.toString().endsWith(".image"))
                    .sorted(Comparator.comparingLong(path -> { try { return Files.getLastModifiedTime(path).toMillis(); }
                        catch (Exception exception) { return 0L; } })).toList();
            for (int index = 0; index < cached.size() - 128; index++) Files.deleteIfExists(cached.get(index));
        } catch (Exception ignored) {}
    }

    /**
     * Scales the image to fill the box and crops the centre. For 400 by 200 into 100 by 100, the
     * scale is 0.5, so the centre 200 by 200 region from x 100 is drawn.
     */
    static void cover(Graphics2D graphics, BufferedImage image, int x, int y, int width, int height) {
        if (image == null || width <= 0 || height <= 0) return;
        double scale = Math.max((double) width / image.getWidth(), (double) height / image.getHeight());
        int sourceWidth = Math.min(image.getWidth(), Math.max(1, (int) (width / scale)));
        int sourceHeight = Math.min(image.getHeight(), Math.max(1, (int) (height / scale)));
        int sourceX = (image.getWidth() - sourceWidth) / 2, sourceY = (image.getHeight() - sourceHeight) / 2;
        graphics.drawImage(image, x, y, x + width, y + height,
                sourceX, sourceY, sourceX + sourceWidth, sourceY + sourceHeight, null);
    }

    /**
     * Scales the image to fit inside the box and centres it. For 400 by 200 into 100 by 100, the
     * scale is 0.25, so it draws 100 by 50 offset 25 pixels down.
     */
    static void contain(Graphics2D graphics, BufferedImage image, int x, int y, int width, int height) {
        if (image == null || width <= 0 || height <= 0) return;
        double scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
        int drawWidth = Math.max(1, (int) (image.getWidth() * scale));
        int drawHeight = Math.max(1, (int) (image.getHeight() * scale));
        graphics.drawImage(image, x + (width - drawWidth) / 2, y + (height - drawHeight) / 2, drawWidth, drawHeight, null);
    }

    /**
     * A binary search finds the longest prefix that fits with an ellipsis. The middle rounds up so
     * the loop ends when low and high meet; if even the ellipsis alone overflows, only the
     * ellipsis is drawn.
     */
    static void line(Graphics2D graphics, String text, int x, int y, int limit) {
        String clean = Objects.toString(text, "").replace('\n', ' ');
        FontMetrics metrics = graphics.getFontMetrics();
        if (metrics.stringWidth(clean) <= limit) { graphics.drawString(clean, x, y); return; }
        int low = 0, high = clean.length();
        while (low < high) { int middle = (low + high + 1) / 2;
            if (metrics.stringWidth(clean.substring(0, middle) + "…") <= limit) low = middle; else high = middle - 1; }
        graphics.drawString(clean.substring(0, low) + "…", x, y);
    }

    /** Artwork surface that covers or fits its image and shows the caption while no image is available. */
    public static class Picture extends JComponent {
        BufferedImage image;
        String url = "";
        String caption = "Artwork";
        boolean contain;
        /**
         * Thumbnails 96 pixels wide or less use priority 0, so they queue ahead of larger pictures
         * at 1.
         */
        int priority = 1;

        public Picture(int width, int height) {
            setPreferredSize(new Dimension(width, height));
            setMinimumSize(new Dimension(40, 40));
            setOpaque(true);
            if (width <= 96) priority = 0;
        }

        /**
         * The cached preview shows at once; the captured address makes a late callback from an
         * earlier show change nothing once the URL has moved on.
         */
        void show(String address, String name) {
            url = Objects.toString(address, "");
            caption = name;
            image = peek(url);
            setToolTipText(name);
            repaint();
            String requested = url;
            CatalogMedia.request(url, priority, loaded -> { if (requested.equals(url)) { image = loaded;
                setToolTipText(loaded == null ? name + " · " + error(url) : name);
                revalidate(); repaint(); } });
        }
        /**
         * Clearing the URL means pending callbacks no longer match, and no error text attaches to
         * a local image.
         */
        void local(BufferedImage source, String name) { url = ""; caption = name; image = source; repaint(); }
        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D canvas = (Graphics2D) graphics.create();
            canvas.setColor(ModernTheme.RAISED); canvas.fillRect(0, 0, getWidth(), getHeight());
            canvas.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            if (image != null) { if (contain) CatalogMedia.contain(canvas, image, 0, 0, getWidth(), getHeight());
                else CatalogMedia.cover(canvas, image, 0, 0, getWidth(), getHeight()); }
            else { canvas.setColor(ModernTheme.MUTED); canvas.setFont(new Font("Segoe UI", Font.PLAIN, 12));
                // The "image unavailable" suffix appears only when a failure is recorded for the
                // current URL.
                CatalogMedia.line(canvas, error(url).isEmpty() ? caption : caption + " · image unavailable",
                        12, getHeight() / 2 + 4, Math.max(1, getWidth() - 24)); }
            canvas.dispose();
        }
    }

    /**
     * Supplies each row's text and icon address from the list value.
     */
    interface Item<T> { String title(T value); String meta(T value); String description(T value); String icon(T value); }
    static <T> void rows(JList<T> list, Item<T> item, int height) {
        list.setFixedCellHeight(height);
        list.setCellRenderer(new Row<>(list, item));
    }

    /**
     * One component renders every cell: value and selection are set just before each paint, then
     * reset for the next cell.
     */
    private static final class Row<T> extends JComponent implements ListCellRenderer<T> {
        final JList<T> list; final Item<T> item; T value; boolean selected;
        /**
         * Icon addresses with a request in flight, so repeated repaints of the same row do not
         * queue duplicates.
         */
        final Set<String> watching = new HashSet<>();
        Row(JList<T> list, Item<T> item) { this.list = list; this.item = item; setOpaque(true); }
        @Override public Component getListCellRendererComponent(JList<? extends T> source,
                T value, int index, boolean selected, boolean focus) {
            this.value = value; this.selected = selected; return this;
        }
        @Override protected void paintComponent(Graphics graphics) {
            if (value == null) return;
            Graphics2D canvas = (Graphics2D) graphics.create();
            canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            canvas.setColor(selected ? ModernTheme.color("SELECTION") : ModernTheme.SURFACE);
            canvas.fillRect(0, 0, getWidth(), getHeight());
            canvas.setColor(selected ? ModernTheme.FOCUS : ModernTheme.LINE);
            canvas.fillRect(0, getHeight() - 1, getWidth(), 1);
            if (selected) canvas.fillRect(0, 0, 3, getHeight());
            // A 84-pixel row gives a 60-pixel icon and text from x 86; a 70-pixel row gives 46 and
            // x 72.
            int icon = Math.min(60, getHeight() - 24), left = icon + 26;
            String address = item.icon(value);
            BufferedImage image = CatalogMedia.peek(address);
            if (image != null) CatalogMedia.contain(canvas, image, 12, 12, icon, icon);
            else { canvas.setColor(ModernTheme.RAISED); canvas.fillRoundRect(12, 12, icon, icon, 8, 8);
                canvas.setColor(ModernTheme.MUTED); canvas.setFont(new Font("Segoe UI", Font.BOLD, 22));
                canvas.drawString(item.title(value).isEmpty() ? "?" : item.title(value).substring(0, 1), 30, 47);
                // Requests only allowed, non-cooling addresses not already watched. The callback
                // repaints the whole list so each row picks the image up through peek, and a
                // failure then stays blocked by cooling.
                if (CatalogMedia.allowed(address) && !CatalogMedia.cooling(address) && watching.add(address))
                    CatalogMedia.request(address, 0, loaded -> { watching.remove(address); list.repaint(); }); }
            canvas.setColor(ModernTheme.TEXT); canvas.setFont(new Font("Segoe UI", Font.BOLD, 14));
            CatalogMedia.line(canvas, item.title(value), left, 27, getWidth() - left - 14);
            canvas.setColor(ModernTheme.MUTED); canvas.setFont(new Font("Segoe UI", Font.PLAIN, 11));
            CatalogMedia.line(canvas, item.meta(value), left, 46, getWidth() - left - 14);
            // The description line is drawn only in rows taller than 76 pixels.
            if (getHeight() > 76) CatalogMedia.line(canvas, item.description(value), left, 66, getWidth() - left - 14);
            canvas.dispose();
        }
    }
}
