/*
 * Searches Modrinth for modpacks, reads a project and its versions, installs a chosen pack, and
 * loads the Minecraft news feed. Every network read goes through the static transport, which by
 * default is request: request accepts https only to a fixed set of hosts (or loopback addresses
 * that DownloadHub allows), follows redirects by hand and caps bodies at 4 MiB. Modrinth reads
 * pass through cached, an in-memory map keyed by URL where each caller sets its own freshness
 * window. News skips that map and keeps the last good feed on disk, serving it while fresh or when
 * a fetch fails.
 */
package ralnerex;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/** Loads small, public Modrinth discovery and Minecraft-news feeds without login. */
public final class FeatureData {
    /**
     * When packs builds a Pack, gallery holds at most 12 URLs that CatalogMedia.allowed accepted,
     * and icon and author are "" when absent.
     */
    public record Pack(String id, String title, String description, long downloads, String icon,
            List<String> gallery, String author) {
        /**
         * Fills icon and author with "" and gallery with an empty list.
         */
        public Pack(String id, String title, String description, long downloads) { this(id, title, description, downloads, "", List.of(), ""); }
        @Override public String toString() { return title + " · " + downloads + " downloads"; }
    }
    /**
     * Wraps a raw Modrinth version object; toString shows the name (LibraryRepository.number(data)
     * is the fallback passed to Json.str) and the game versions joined by ", ", for example "Pack
     * 1.2 · 1.20.1, 1.20.2".
     */
    public record PackVersion(Map<String, Object> data) {
        @Override public String toString() {
            return Json.str(data.get("name"), LibraryRepository.number(data)) + " · " +
                    String.join(", ", Json.arr(data.get("game_versions")).stream().map(Object::toString).toList());
        }
    }
    /**
     * java marks Java Edition entries, and image is "" when no picture passed
     * CatalogMedia.allowed.
     */
    public record News(String title, String date, String text, String url, boolean java, String image) {
        public News(String title, String date, String text, String url, boolean java) {
            this(title, date, text, url, java, "");
        }
        @Override public String toString() { return date + " · " + title; }
    }
    /**
     * fetched is epoch millis of the data (the file's modified time when served from disk);
     * offline is true only when the fetch failed and the disk copy was returned.
     */
    public record NewsResult(List<News> entries, long fetched, boolean offline) {}
    /**
     * Both cached and news read through this hook, and the field below can be reassigned within
     * the package.
     */
    @FunctionalInterface interface Transport { String get(String url) throws Exception; }
    static Transport transport = FeatureData::request;
    /**
     * Guarded by synchronizing on the map itself; it is emptied all at once when it grows past 40
     * entries.
     */
    private static final Map<String, Cached> cache = new LinkedHashMap<>();
    private record Cached(long at, String text) {}

    private FeatureData() {}
    static boolean officialArticle(String value) {
        try { var uri = URI.create(value);
            return "https".equals(uri.getScheme()) && uri.getUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && Set.of("minecraft.net", "www.minecraft.net").contains(uri.getHost());
        } catch (Exception exception) { return false; }
    }

    /** Minecraft news origin: -Dastra.news.server (trailing slashes stripped) or the public one. */
    private static String newsServer() {
        return System.getProperty("astra.news.server", "https://launchercontent.mojang.com").trim().replaceAll("/+$", "");
    }

    /**
     * Each loop pass is one request; four passes allow three followed redirects, and a fourth 3xx
     * ends in the "Too many" error.
     */
    private static String request(String url) throws Exception {
        var uri = URI.create(url);
        for (int redirects = 0; redirects < 4; redirects++) {
            // The allowlist check sits at the top of the loop, so every redirect target is checked
            // again before it is contacted.
            if (!DownloadHub.loopback(uri) && !DownloadHub.loopback(uri, "astra.news.server") && (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)
                    || !Set.of("api.modrinth.com", "launchercontent.mojang.com",
                            "minecraft.net", "www.minecraft.net")
                            .contains(uri.getHost())))
                throw new IOException("Untrusted public API address");
            var connection = (HttpURLConnection) uri.toURL().openConnection();
            // Automatic redirects are turned off so that the next hop goes back through the check
            // above instead of being followed blindly.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("User-Agent", "RalneRex/0.9.7 (Minecraft launcher)");
            connection.setRequestProperty("Accept", "application/json");
            // The ApiBudget permit is closed when this block exits, and ApiBudget.response gets
            // the status and headers before any branching, so redirects and errors are reported
            // too.
            try (var permit = ApiBudget.before(uri)) {
                int code = connection.getResponseCode();
                ApiBudget.response(uri, code, connection.getHeaderFields());
                if (code / 100 == 3) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("Invalid redirect");
                    // Resolves a relative Location against the current address.
                    uri = uri.resolve(location);
                    continue;
                }
                if (code / 100 != 2) throw new IOException("Public service returned HTTP " + code);
                try (var in = connection.getInputStream()) {
                    // Reads one byte past 4 MiB (4 × 1024 × 1024 = 4_194_304), so an oversized
                    // body is detected without reading all of it.
                    byte[] bytes = in.readNBytes(4_194_305);
                    if (bytes.length > 4_194_304) throw new IOException("Public response exceeds 4 MiB");
                    return new String(bytes, StandardCharsets.UTF_8);
                }
            } finally { connection.disconnect(); }
        }
        throw new IOException("Too many public API redirects");
    }
    /**
     * A hit younger than maximumMillis is returned as is. Otherwise the fetch runs outside the
     * lock, so two threads missing on the same URL may both fetch. A failed fetch throws and
     * leaves the old entry in place. Clearing happens before put, so the map never holds more than
     * 41 entries.
     */
    static String cached(String url, long maximumMillis) throws Exception {
        synchronized (cache) { var hit = cache.get(url);
            if (hit != null && System.currentTimeMillis() - hit.at() < maximumMillis) return hit.text(); }
        String value = transport.get(url);
        synchronized (cache) { if (cache.size() > 40) cache.clear(); cache.put(url, new Cached(System.currentTimeMillis(), value)); }
        return value;
    }

    /**
     * The facets become a JSON list of lists: modpack type, any of the fabric, forge or minecraft
     * categories, and the game version when mc is not blank. Any sort other than "updated" means
     * downloads, a negative offset becomes 0, pages hold 25 hits, and results are cached for five
     * minutes.
     */
    public static List<Pack> packs(String query, String mc, String sort, int offset) throws Exception {
        var filters = new ArrayList<List<String>>();
        filters.add(List.of("project_type:modpack"));
        filters.add(List.of("categories:fabric", "categories:forge", "categories:minecraft"));
        if (!mc.isBlank()) filters.add(List.of("versions:" + mc));
        String path = "/search?limit=25&offset=" + Math.max(0, offset) + "&query=" + HttpUtil.enc(query) +
                "&index=" + (sort.equals("updated") ? "updated" : "downloads") +
                "&facets=" + HttpUtil.enc(Json.stringify(filters));
        var root = Json.obj(Json.parse(cached(ModrinthService.api() + path, 300_000)));
        var out = new ArrayList<Pack>();
        for (var value : Json.arr(root.get("hits"))) { var hit = Json.obj(value);
            var projectId = Json.str(hit.get("project_id"), "");
            // Hits whose id is not 1–32 ASCII letters or digits are dropped; project applies the
            // same pattern before putting a slug into a URL path.
            if (projectId.matches("[A-Za-z0-9]{1,32}")) out.add(new Pack(projectId,
                    Json.str(hit.get("title")), Json.str(hit.get("description")),
                    Json.lng(hit.get("downloads"), 0), Json.str(hit.get("icon_url"), ""),
                    Json.arr(hit.get("gallery")).stream().map(Object::toString)
                            .filter(CatalogMedia::allowed).limit(12).toList(),
                    Json.str(hit.get("author"), "")));
        }
        return out;
    }
    /**
     * The result is cached for ten minutes.
     */
    public static Map<String, Object> project(String slug) throws Exception {
        if (!slug.matches("[A-Za-z0-9]{1,32}")) throw new IOException("Invalid project");
        return Json.obj(Json.parse(cached(ModrinthService.api() + "/project/" + slug, 600_000)));
    }
    /**
     * The server filters by loader and, if given, game version. The loop then keeps only release
     * versions with an allowed loader and at least one .mrpack file.
     */
    public static List<PackVersion> packVersions(Pack pack, String mc) throws Exception {
        String url = ModrinthService.api() + "/project/" + HttpUtil.enc(pack.id()) + "/version?loaders=" +
                HttpUtil.enc(Json.stringify(List.of("fabric", "forge", "minecraft")));
        if (!mc.isBlank()) url += "&game_versions=" + HttpUtil.enc(Json.stringify(List.of(mc)));
        var out = new ArrayList<PackVersion>();
        for (var value : Json.arr(Json.parse(cached(url, 300_000)))) { var version = Json.obj(value);
            if (!"release".equals(Json.str(version.get("version_type")))) continue;
            if (!Json.arr(version.get("loaders")).stream().anyMatch(loader ->
                    Set.of("fabric", "forge", "minecraft").contains(loader.toString()))) continue;
            if (Json.arr(version.get("files")).stream().map(Json::obj).anyMatch(file ->
                    Json.str(file.get("filename"), "").endsWith(".mrpack"))) out.add(new PackVersion(version));
        }
        return out;
    }
    /**
     * Picks the first .mrpack file, replaced by any later .mrpack marked primary. With [a.mrpack,
     * b.mrpack primary], b is chosen. A missing size counts as Long.MAX_VALUE and is rejected,
     * like anything above 256 MiB (268_435_456 bytes).
     */
    public static Models.Instance install(AppContext context, PackVersion version, boolean replace,
            Consumer<String> status) throws Exception {
        Map<String, Object> chosen = null;
        for (var value : Json.arr(version.data().get("files"))) {
            var file = Json.obj(value);
            if (Json.str(file.get("filename"), "").endsWith(".mrpack") && (chosen == null
                    || Json.bool(file.get("primary"), false))) chosen = file;
        }
        if (chosen == null || Json.lng(chosen.get("size"), Long.MAX_VALUE) > 256L << 20)
            throw new IOException("No supported modpack file, or it exceeds 256 MiB");
        Path parent = context.paths.root().resolve("cache/modpacks");
        Files.createDirectories(parent);
        // The temporary archive is deleted in finally whether the import succeeds or throws, so
        // importPack must finish with it before returning.
        Path archive = Files.createTempFile(parent, "pack-", ".mrpack");
        try {
            status.accept("Downloading verified modpack…"); LibraryRepository.fetch(chosen, archive);
            return new ModpackService(context).importPack(archive, replace, status);
        } finally { Files.deleteIfExists(archive); }
    }
    /**
     * Skips entries whose readMoreLink fails officialArticle or repeats an earlier link, and
     * entries whose title is blank after plain. Text over 4000 characters is cut to 3997 plus an
     * ellipsis. Collection stops at 40 kept entries, which are then sorted by the raw date string,
     * descending.
     */
    static List<News> parseNews(String json) {
        var out = new ArrayList<News>();
        var urls = new HashSet<String>();
        for (var value : Json.arr(Json.obj(Json.parse(json)).get("entries"))) {
            var entry = Json.obj(value);
            String articleUrl = Json.str(entry.get("readMoreLink"), "");
            if (!officialArticle(articleUrl) || !urls.add(articleUrl)) continue;
            String title = plain(Json.str(entry.get("title"), ""));
            String text = plain(Json.str(entry.get("text"), ""));
            if (title.isBlank()) continue;
            if (text.length() > 4000) text = text.substring(0, 3997) + "…";
            String image = Json.str(Json.obj(entry.get("newsPageImage")).get("url"), "");
            // Relative feed image paths are prefixed with the news origin before the media check.
            if (image.startsWith("/v2/images/")) image = newsServer() + image;
            if (!CatalogMedia.allowed(image)) image = "";
            out.add(new News(title, Json.str(entry.get("date"), ""), text, articleUrl,
                    Json.arr(entry.get("newsType")).contains("Java") || Json.str(entry.get("category"), "").contains("Java"),
                    image));
            if (out.size() >= 40) break;
        }
        out.sort(Comparator.comparing(News::date).reversed());
        return out;
    }
    /**
     * Replaces tags with spaces and decodes only three entities; &amp; goes last, so "&amp;lt;"
     * yields "&lt;", not "<". For example, "<p>A&amp;B</p>" becomes "A&B".
     */
    public static String plain(String html) {
        return html.replaceAll("(?is)<[^>]*>", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&amp;", "&").replaceAll("\\s+", " ").strip();
    }

    /** Returns recent cached news, deduplicates it and falls back to the cache when Mojang is unavailable. */
    public static NewsResult news(boolean preferFresh) throws Exception {
        // The on-disk copy lives under a new AppPaths root rather than one passed in.
        Path cache = new AppPaths().root().resolve("cache/minecraft-news.json");
        String cached = null; long cachedAt = 0;
        if (Files.isRegularFile(cache, LinkOption.NOFOLLOW_LINKS) && Files.size(cache) <= 4_194_304) {
            cached = Files.readString(cache); cachedAt = Files.getLastModifiedTime(cache).toMillis(); }
        // A disk copy that parses to no entries or throws is treated as absent.
        try { if (cached != null && parseNews(cached).isEmpty()) cached = null; }
        catch (RuntimeException invalid) { cached = null; }
        // The disk copy is fresh for one minute when preferFresh is set, otherwise for thirty
        // minutes.
        if (cached != null && System.currentTimeMillis() - cachedAt < (preferFresh ? 60_000 : 1_800_000))
            return new NewsResult(parseNews(cached), cachedAt, false);
        try {
            String fresh = transport.get(newsServer() + "/v2/news.json");
            var entries = parseNews(fresh);
            // An empty feed counts as a failure, so it never overwrites a good disk copy.
            if (entries.isEmpty()) throw new IOException("Official news feed is empty");
            Files.createDirectories(cache.getParent());
            InGameAccounts.writeText(cache, fresh);
            return new NewsResult(entries, System.currentTimeMillis(), false);
        } catch (Exception exception) {
            // On any failure the older disk copy is served with offline set; with no copy the
            // exception propagates.
            if (cached != null) return new NewsResult(parseNews(cached), cachedAt, true);
            throw exception;
        }
    }
}
